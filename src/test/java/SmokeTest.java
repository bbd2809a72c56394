import org.junit.Test;

public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Phone.start();
        Thread.sleep(3000);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.DOWN);Phone.press(Phone.DOWN);Phone.press(Phone.DOWN);Phone.press(Phone.DOWN);Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Thread.sleep(3000);
        System.out.println("current " + Phone.current() + " " + ShuiHuNetMIDlet.instance);
    }
}
