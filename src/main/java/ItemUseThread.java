/**
 * Sends a charge request through GameScreen.sendCode on its own thread and then clears the busy
 * flag. On a zero result it applies the item named by the menu's itemKey suffix and removes that
 * menu from screen.menus; any other result only shows an error. The suffix checks run in order,
 * with the revive key first. A key that matches none of them leaves the menu in place.
 */
class ItemUseThread extends Thread {

    private final GameScreen screen;
    private final Menu menu;

    ItemUseThread(GameScreen screen, Menu menu) {
        this.screen = screen;
        this.menu = menu;
    }

    public void run() {
        // The call blocks this thread, not the caller's, and only a result of 0 counts as success.
        byte result = GameScreen.sendCode(this.screen, "10600000", new StringBuffer().append("YOUR_SERVICE_CODE").append(this.screen.versionCode).toString());
        // Busy is cleared before the result is examined, so it is reset on success and on failure
        // alike.
        GameScreen.setBusy(this.screen, false);
        if (result == 0) {
            if (this.menu.itemKey.endsWith("原地复活")) {
                GameScreen.setDefeated(screen, false);
                GameScreen.setEncounterSteps(screen, 50);
                GameScreen.getCurrentFighter(screen).applyItem(" M+100%  L+100% ");
                // Adds the fighter to the partner list only in battle and when it is not already
                // listed, which avoids duplicates.
                if (GameScreen.isInBattle(screen) && GameScreen.getPartnerList(screen).indexOf(GameScreen.getCurrentFighter(screen)) == -1) {
                    GameScreen.getPartnerList(screen).addElement(GameScreen.getCurrentFighter(screen));
                }
                this.screen.menus.removeElement(this.menu);
            } else if (this.menu.itemKey.endsWith(".0")) {
                GameScreen.getCurrentFighter(screen).grantReward("金钱", 50000, true);
                this.screen.menus.removeElement(this.menu);
            } else if (this.menu.itemKey.endsWith(".1")) {
                // With a single party member the effect goes straight to the current fighter.
                // Otherwise useItem gets an entry from the first row of the item table: column 2,
                // 3 or 4 for suffixes .1, .2 and .3.
                if (GameScreen.getParty(screen).size() <= 1) {
                    this.screen.applyOne(GameScreen.getCurrentFighter(screen));
                } else {
                    this.screen.useItem(GameScreen.getItemTable(screen)[0][2]);
                }
                this.screen.menus.removeElement(this.menu);
            } else if (this.menu.itemKey.endsWith(".2")) {
                if (GameScreen.getParty(screen).size() <= 1) {
                    this.screen.applyTwo(GameScreen.getCurrentFighter(screen));
                } else {
                    this.screen.useItem(GameScreen.getItemTable(screen)[0][3]);
                }
                this.screen.menus.removeElement(this.menu);
            } else if (this.menu.itemKey.endsWith(".3")) {
                if (GameScreen.getParty(screen).size() <= 1) {
                    this.screen.applyThree(GameScreen.getCurrentFighter(screen));
                } else {
                    this.screen.useItem(GameScreen.getItemTable(screen)[0][4]);
                }
                this.screen.menus.removeElement(this.menu);
            } else if (this.menu.itemKey.endsWith(".4")) {
                // Every party member gets the restore. In battle, each member missing from the
                // partner list is appended, the same check the revive branch uses.
                for (int i = 0; i < GameScreen.getParty(screen).size(); ++i) {
                    Fighter fighter = (Fighter) GameScreen.getParty(screen).elementAt(i);
                    fighter.applyItem(" L+100% ");
                    if (GameScreen.isInBattle(screen) && GameScreen.getPartnerList(screen).indexOf(fighter) == -1) {
                        GameScreen.getPartnerList(screen).addElement(fighter);
                    }
                }
                GameScreen.instance.addInfo(".全体生命已恢复.");
                this.screen.menus.removeElement(this.menu);
            } else if (this.menu.itemKey.endsWith(".5")) {
                // Unlike the .4 branch, this one never touches the partner list.
                for (int i = 0; i < GameScreen.getParty(screen).size(); ++i) {
                    Fighter fighter = (Fighter) GameScreen.getParty(screen).elementAt(i);
                    fighter.applyItem(" M+100% ");
                }
                GameScreen.instance.addInfo(".全体魔法已恢复.");
                this.screen.menus.removeElement(this.menu);
            }
        } else {
            GameScreen.showError(this.screen, true);
        }
    }
}
