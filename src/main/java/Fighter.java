import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏人物/战斗者类
 * 管理人物的所有属性、装备、技能、状态、动画、特效等
 *
 */
public class Fighter implements Runnable
{
	final String name; 										// 姓名
	final int id; 											// id(敌人ID为负,我方为正)
	int direction; 											// 当前朝向(-1 右, 1 左, 0 下, 2 上)
	boolean firstFrame = true; 								// 是否第一帧
	int x, y; 												// 当前位置
	final int[] stats = new int[25]; 						// 保存所有可变属性(生命值、魔法值、体力,等等...)
	// stats[0] 等级
	// stats[1] 经验值
	// stats[2] 生命值
	// stats[3] 魔法
	// stats[4] 金钱

	boolean actionDone; 									// 本回合是否轮到行动
	boolean pendingAttack; 									// 动画结束后是否执行普通攻击
	boolean isBoss; 										// 是否是 BOSS
	String[] skills = { "0.1" }; 							// 已掌握的技能列表(下标0为占位)
	private byte[][] learnableSkills; 						// 可学习的技能及等级{技能ID, 学会等级}
	boolean moving; 										// 是否正在执行移动脚本
	boolean acted; 											// 标记,已获得行动

	Sprite sprite; 											// 地图行走动画

	private boolean visible = true; 						// 地图精灵是否可见
	Sprite bodySprite; 										// 战斗画面中的精灵
	boolean shown = false; 									// 战斗精灵是否显示
	private int frameCount = 3; 							// 每个方向的动画帧数
	private int animFrame = 0; 								// 当前动画帧
	private int[] animSeq = { 0, 0, 0, 1, 1, 0, 0 }; 		// 战斗动画帧序列
	private Sprite statusIcon = new Sprite(null); 			// 状态图标

	int stepX, stepY; 										// 最近一次移动的偏移
	TileMap map; 											// 所在地图
	private int spriteOffsetX, spriteOffsetY; 				// 角点x/y(画图等基准)
	Sprite pendingTarget; 									// 待触发的目标或事件
	boolean resultReady; 									// 结果就绪,行动结束了
	String[] defaultEquips = {								// 默认装备(武器/防具/饰品)
			"\u65e0\u6b66\u5668",
			"\u65e0\u9632\u5177",
			"\u65e0\u9970\u54c1" };
	/**
	 * This starts as the same array as defaultEquips, so equipping writes into that array as well.
	 */
	String[] equips = defaultEquips; 						// 装备
	Fighter[] targets = null; 								// 攻击目标
	int hitFlash = 0; 										// 攻击闪光
	private byte[][] growth; 								// 升级时各属性的成长值
	private short[] baseStats; 								// 基础属性
	private static final int[] levelFactors = { 			// 等级系数
			5, 10, 20, 40, 60, 80, 100, 140, 180, 220, 260, 300, 340 };
	static short[][] baseStatTable; 						// 初始属性表
	static String[][] startEquipTable; 						// 初始装备名称表
	static byte[][][] growthTable; 							// 属性成长表
	static byte[][][] learnTable; 							// 可学技能表
	static String[] names; 									// 角色姓名表
	static byte[][] weaponGroupTable; 						// 可用武器类别表

	byte[] weaponGroupIds; 									// 可用武器类别
	static int halfEncounterLeft; 							// 减半遇敌剩余步数
	String[] startEquips = null; 							// 初始装备
	Sprite effectBanner; 									// 技能特效
	Sprite hitEffect; 										// 受击特效

	public boolean isActive;
	public boolean critical; 								// 伤害加倍
	public boolean defending = false; 						// 防御中,受到的伤害减为1/3
	private int hpChange = 0; 								// 生命变动量
	int hitTimer = 0; 										// 伤害数字显示计时器
	private String pendingMove; 							// 待执行的移动指令
	private int offsetX; 									// 动画偏移
	private int shakeTimer; 								// 抖动计时器(受伤)

	static final String[] attributeTags = { "ML+", "MM+", " A+", " D+",	// 属性标签
			" SP+", " SPR+", " L+", " M+", "KN+", "DAR+", "LeechL+",
			" P+", " SK:", " A " };
	static final String[] attributeNames = { "\u751f\u547d+", "\u9b54\u6cd5+", "\u653b\u51fb+", "\u9632\u5fa1+",// 属性名称
			"\u901f\u5ea6+", "\u7cbe\u795e+", "\u8865\u8840+", "\u8865\u9b54+", "\u77e5\u8bc6+", "\u4f1a\u5fc3\u4e00\u51fb+", "\u5438\u8840+",
			"\u529b\u91cf+", "", "\u5168\u4f53\u6548\u679c" };
	String status; 											// 状态值(为空代表正常状态)
	private int statusTurns = 0; 							// 状态持续回合

	/*
	 * 构造方法,所有游戏角色/敌人的初始化
	 * 
	 * @param id 角色ID(敌人为负)
	 */
	public Fighter(int id)
	{
		this.id = id;
		// 取名字(角色或敌人!) 名字去掉头部BOSS:
		String entry = names[Math.abs(this.id) % names.length];
		if (entry != null && entry.startsWith("BOSS:"))
		{
			isBoss = true;
			name = entry.substring("BOSS:".length());
		}
		else
		{
			name = entry;
		}
		int abs = Math.abs(this.id); // 绝对值
		baseStats = baseStatTable[abs]; // 初始属性
		if (abs < learnTable.length) // 可学习的技能
		{
			learnableSkills = learnTable[abs];
		}
		if (abs < startEquipTable.length) // 初始装备
		{
			startEquips = startEquipTable[abs];
		}
		if (abs < weaponGroupTable.length) // 装备列表
		{
			weaponGroupIds = weaponGroupTable[abs];
		}
		// 对于角色,则读取成长表; 对于敌人,则直接学会所有技能
		if (this.id >= 0) //
		{
			growth = growthTable[this.id];
		}
		else if (learnableSkills != null)
		{
			for (int i = 0; i < learnableSkills.length; i++)
			{
				// An enemy learns all listed skills at once regardless of level. The skill name is
				// the text before the first space of its nameTable entry, so that entry must
				// contain a space.
				learnSkill(
						StatusEffect.nameTable[learnableSkills[i][0]][0].substring(
						0,
						StatusEffect.nameTable[learnableSkills[i][0]][0].indexOf(" ")),
						false);
			}
		}
		// 填入初始属性
		for (int i = 0; baseStats != null && i < baseStats.length; i++)
		{
			stats[i] = baseStats[i];
		}
		// 初始装备 武器/防具/饰品
		for (int i = 0; startEquips != null && i < startEquips.length; i++)
		{
			// Only the first three starting entries are equipped. Non-armour, non-accessory names
			// go to the weapon slot.
			if (i < 3)
			{
				setEquip(startEquips[i]);
			}
		}
		// 修正生命值/魔法值(越界时等于自身最大值)
		int maxHp = getStat(7);
		// The check runs after equipment is applied so that max HP includes the equipment bonuses.
		if (stats[2] < 0 || stats[2] > maxHp)
		{
			stats[2] = maxHp;
		}

		int maxMp = getStat(8);
		if (stats[3] < 0 || stats[3] > maxMp)
		{
			stats[3] = maxMp;
		}

		// 计算人物等级
		if (this.id >= 0)
		{
			int level = stats[0];
			// Level is reset to 1 and then raised, so growth for level-1 steps is applied on top
			// of the base table. Enemies (negative id) keep their table level and get no growth.
			stats[0] = 1;
			setLevel(level, false);
		}
	}

	/*
	 * 选择要使用的技能: 血量不足时倾向于选择含 回 字的技能
	 * 
	 * @return 选择的技能,为空代表不使用技能
	 * 
	 */
	public String pickSkill()
	{
		if (skills == null || skills.length <= 1)
		{
			return null;
		}

		// 标记,包含 回 字的下标
		int healIdx = -1;
		// This takes the highest-index skill containing 回. Index 0 is a placeholder and is never
		// chosen.
		for (int k = skills.length - 1; k > 0; k--)
		{
			if (skills[k].indexOf("\u56de") != -1)
			{
				healIdx = k;
				break;
			}
		}
		if (healIdx != -1)
		{
			int pick;
			// At two thirds of max HP or more, only skills after the 回 skill are considered. When
			// that skill is the last one, randomRange(n, n-1) yields n, past the end of
			// the list, and null is returned.
			if (getStat(2) >= (getStat(7) * 2 / 3)) // 血多,从 回 字技能之后的技能中选
			{
				pick = GameScreen.randomRange(healIdx + 1, skills.length - 1);
				if (pick >= skills.length)
				{
					return null;
				}
				return skills[pick];
			}

			// A roll of 0..7 out of 0..10 uses the heal. Otherwise it falls through to a uniform
			// pick.
			if (GameScreen.randomRange(0, 10) <= 7) // 血少,大概率使用 回 字技能
			{
				return skills[healIdx];
			}
		}

		int roll = GameScreen.randomRange(1, skills.length - 1);
		return skills[roll];
	}

	/*
	 * 设置人物等级
	 * 升级属性增加,并更新 技能/是否可学会
	 * 
	 * @param level 新等级
	 * @param announce 是否显示信息
	 * 
	 */
	public void setLevel(int level, boolean announce)
	{
		int gain = level - stats[0]; // 等级增益
		// Levels can only go up. An equal level skips stat growth but still re-checks which skills
		// are learnable.
		if (gain < 0 || level <= 0)
		{
			return;
		}
		stats[0] = level; // 设置等级
		if (gain != 0)
		{
			// 升级属性增加
			for (int i, k = 0; k < growth.length; k++)
			{
				// Each stat gains a random entry from its growth row, multiplied by the number of
				// levels gained. The growth rows map to stats 7 onward in order.
				i = gain * growth[k][(GameScreen.rnd.nextInt() & 255) % growth[k].length];
				stats[7 + k] += i; // 增加生命/魔力/攻击力/防御/速度/精神等
			}
			stats[2] = getStat(7); // 生命值回满
			stats[3] = getStat(8); // 魔法值回满
		}
		if (learnableSkills != null) // 学会技能
		{
			for (int k = 0; k < learnableSkills.length; k++)
			{
				byte needed = learnableSkills[k][1];
				if (stats[0] >= needed)
				{
					learnSkill(StatusEffect.nameTable[learnableSkills[k][0]][0].substring(
							0,
							StatusEffect.nameTable[learnableSkills[k][0]][0].indexOf(" ")), announce);
				}
			}
		}
	}

	/*
	 * 每回合更新行动力 根据 stats[22](当前行动力) stats[13](速度)
	 * 睡眠时不积累行动力
	 * acted 标记(true 已获得行动)
	 */
	public void updateTurn()
	{
		if ("\u7761\u7720".equals(status)) // 睡眠
		{
			return;
		}
		stats[22] += stats[13]; // 叠加速度 到行动力
		// While acted is still set, points keep accumulating but no new action is granted until
		// clearHitFlag or death clears the flag.
		if (acted || stats[22] < 500)
		{
			actionDone = false;
			return;
		}
		// One action costs 500 points and any surplus carries over. Speed 120 reaches 500 on the
		// fifth tick (600) and keeps 100 for the next round.
		stats[22] -= 500; // 消耗行动力
		tickStatus(); // 行动后滴答状态
		acted = true;
		actionDone = true;
		defending = false;
	}

	/*
	 * 增加经验值
	 * 升级属性增加,并更新 技能/是否可学会
	 * 
	 * @param amount
	 */
	public void addExp(int amount)
	{
		stats[1] += amount; // 经验增益(每1000点加1级)
		if (stats[1] >= 1000)
		{
			// The announcement fires once no matter how many levels are gained. 2500 exp adds 2
			// levels and leaves 500.
			String string = new StringBuffer().append(".").append(name)
					.append("\u5347\u7ea7\u4e86").append(".").toString();
			GameScreen.instance.addInfo(string);
			int levels = stats[1] / 1000;
			setLevel(stats[0] + levels, true);
			stats[1] %= 1000;
		}
	}

	/*
	 * @param amount >0 受伤 <0 补血
	 */
	public void changeHp(int amount)
	{
		// The flash is set even when amount is 0, as long as the fighter is alive.
		if (stats[2] > 0)
		{
			hitFlash = 6;
		}
		if (amount == 0)
		{
			return;
		}
		// 受伤时解除睡眠,并处理伤害减免
		if (amount > 0)
		{
			if ("\u7761\u7720".equals(status)) // 解除睡眠
			{
				setStatus(null);
			}
			if (defending)
			{
				// Defending reduces damage to a third, but never to 0. A hit of 2 still deals 1.
				amount /= 3;
				if (amount == 0)
				{
					amount = 1;
				}
			}
		}
		int newHp = stats[2] - amount; // 临时 生命,每次受伤,扣除
		int maxHp = getStat(7); // 生命值 最大值(已叠加装备属性)
		if (newHp > maxHp)
		{
			newHp = maxHp;
		}
		else if (newHp <= 0)
		{
			// Reaching 0 HP clears the pending action so a dead fighter cannot act.
			acted = false;
			newHp = 0;
		}
		// The change is positive for damage and negative for healing. paint uses the sign to pick
		// red or green and the absolute value as the text.
		hpChange = stats[2] - newHp; // 计算带符号的 生命值 变化值
		if (hpChange != 0)
		{
			stats[2] = newHp; // 记录新的生命值(损失 或者 回血后)
			hitTimer = 6; // 显示伤害数字
		}
	}

	/*
	 * 学会新技能,并显示 xx学会xx信息
	 * 
	 * @param skill
	 * @param announce
	 */
	public synchronized void learnSkill(String skill, boolean announce)
	{
		// The new list is one entry longer, and a duplicate leaves the list unchanged. Entries are
		// then reordered to match nameTable order, keeping the placeholder at index 0.
		String[] grown = new String[skills.length + 1];
		for (int k = 0; k < skills.length; k++)
		{
			if (skills[k].equals(skill)) // 是否已学会? 直接退出
			{
				return;
			}
			grown[k] = skills[k];
		}
		grown[skills.length] = skill;
		String[] sorted = new String[grown.length]; // 按技能表中的顺序排序
		sorted[0] = grown[0];
		int w = 1;
		outer: for (int k1 = 0; k1 < StatusEffect.nameTable.length; k1++)
		{
			for (int k2 = 1; k2 < grown.length; k2++)
			{
				if (StatusEffect.nameTable[k1][0].startsWith(grown[k2]))
				{
					sorted[w++] = grown[k2];
					// Stop once every slot is filled, so one name matching several nameTable rows
					// by prefix cannot overflow the array.
					if (w >= grown.length)
					{
						break outer;
					}
				}
			}
		}

		skills = sorted;
		if (announce)
		{
			String string = new StringBuffer().append(".").append(name).append("\u5b66\u4f1a").
					append(skill).append(".").toString();
			GameScreen.instance.addInfo(string);
		}
	}

	/*
	 * 判断是否已阵亡
	 * 
	 * @return 阵亡时为true,否则false
	 */
	public boolean isDead()
	{
		return stats[2] <= 0;
	}

	/*
	 * 设置人物的位置
	 * 并更新地图精灵的位置
	 * @param px x
	 * @param py y
	 */
	public void setPosition(int px, int py)
	{
		x = px; // 更新位置
		y = py;
		// 地图视口偏移
		int ox = 0, oy = 0;
		if (map != null)
		{
			ox = map.viewX;
			oy = map.viewY;
		}
		if (sprite != null)
		{
			sprite.setPosition(x - ox - spriteOffsetX, y - oy - spriteOffsetY);
		}
	}

	/*
	 * 进入战斗,创建战斗精灵
	 * @param px x
	 * @param py y
	 */
	public void showAt(int px, int py)
	{
		acted = false;
		hitTimer = 0;
		stats[22] = 0; // 行动力 改为 0
		offsetX = 0;
		status = null; // 状态 正常
		visible = false; // 地图精灵不可见
		shown = true; // 战斗精灵可见
		bodySprite = new Sprite(null);
		Image img = null; // 战斗图像(敌人/角色)
		if (id < 0)
		{
			img = Resources.loadImage(new StringBuffer().append("yr").append(id).append(
					".png").toString());
		}
		else
		{
			try
			{
				img = Image.createImage(new StringBuffer().append("/yr").append(
						id).append(".png").toString());
			}
			catch (Exception e)
			{
			}
		}
		// If the image fails to load, img stays null and this line throws.
		bodySprite.setImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
		bodySprite.setSequence(animSeq); // 设置动画顺序
		// A quarter of the width centres one frame of a two-frame strip on px.
		bodySprite.setPosition(px - img.getWidth() / 4, py - img.getHeight() / 2);
	}

	/*
	 * 退出战斗
	 */
	public void hide()
	{
		visible = true; // 地图精灵可见
		shown = false;
		bodySprite = null;
		targets = null;
		setEquip(null); // 重新计算装备属性
	}

	/*
	 * 清除(攻击)标志
	 * acted true -> false
	 */
	public void clearHitFlag()
	{
		if (acted)
		{
			acted = false;
			if (bodySprite != null)
			{
				bodySprite.sequenceIndex = 0;
			}
			resultReady = true;
		}
	}

	/*
	 * 更新动画帧
	 * 设置好 帧序号
	 */
	private void updateAnim()
	{
		if (sprite != null)
		{
			if (direction >= 0)
			{
				animFrame++; // 不同运动方向帧码不同
			}
			else
			{
				animFrame--; // 不同运动方向帧码不同
			}
			animFrame %= frameCount; // 帧序号

			// direction cannot be both 0 and 2, so this branch never runs.
			if (animFrame == 0 && direction == 0 && direction == 2)
			{
				if (direction >= 0)
				{
					animFrame = 1;
				}
				else
				{
					animFrame = -1;
				}
			}
			// 更新 帧序号
			sprite.setDirection(frameCount * direction + animFrame);
		}
	}

	/*
	 * 按偏移移动
	 * @param tx x偏移
	 * @param ty y偏移
	 */
	public void stepBy(int tx, int ty)
	{
		stepX = tx;
		stepY = ty;

		if (!tryMove(tx, ty)) // 是否可以行走
		{
			if (pendingTarget == null) // 不可以移动,且没有目标
			{
				GameScreen.instance.walkBlocked = true;
			}
		}
	}

	/*
	 * 根据移动偏移设置方向
	 * @param dx 点x
	 * @param dy 点y
	 */
	void setDirection(int dx, int dy)
	{
		int dir = 0; // 方向
		if (dx > 0)
		{
			dir = -1;
		}
		else if (dx < 0)
		{
			dir = 1;
		}
		if (dy > 0)
		{
			dir = 0; // 向下
		}
		else if (dy < 0)
		{
			dir = 2; // 向上
		}
		if (direction != dir) // 方向改变了
		{
			direction = dir; // 更新方向
			animFrame = 0; // 帧序号 0
			sprite.setDirection(frameCount * dir + animFrame); // 更新动画
		}
	}

	/*
	 * 尝试移动
	 * @param dx 点x
	 * @param dy 点y
	 * @return 可移动,则true
	 */
	public boolean tryMove(int dx, int dy)
	{
		setDirection(dx, dy); // 设置朝向
		int nx = x + dx;
		int ny = y + dy;
		if (map == null)
		{
			return false;
		}
		pendingTarget = GameScreen.instance.getSpriteAt(nx - 4, ny - 2, 8, 4); // 判断是否有可触发目标
		if (pendingTarget != null)
		{
			return false;
		}
		// Both probe points, one pixel right and three left of the target, must be walkable.
		if (canWalk(nx + 1, ny) && canWalk(nx - 3, ny)) // 行走范围
		{
			if (halfEncounterLeft > 0)
			{
				halfEncounterLeft--;
				if (halfEncounterLeft == 0)
				{
					GameScreen.instance.addInfo("\u9047\u654c\u51cf\u534a\u6548\u679c\u6d88\u5931");
				}
			}
			map.scroll(nx, ny, 4, 4);
			setPosition(nx, ny);
			updateAnim();
			return true;
		}
		return false;
	}

	/*
	 * 判断指定点,是否可以行走
	 * @param px x
	 * @param py y
	 * @return 可行走,则true
	 */
	public boolean canWalk(int px, int py)
	{
		if (px <= 0 || py <= 0)
		{
			return false;
		}
		int tileX = px / 16; // 块坐标
		int tileY = py / 16; // 块坐标
		int tileId = map.getTile(tileX, tileY) - 1; // 当前块ID
		int kind = tileId; // 图块类型
		int dir = -1;
		if (kind >= map.orientedStart) // 带方向的图块
		{
			// Directional tiles pack five orientations per kind. Offset 12 past orientedStart gives
			// kind 2 with orientation 2.
			kind = (tileId - map.orientedStart) / 5;
			dir = (tileId - map.orientedStart) % 5;
		}
		// Kinds 20..39 are fully walkable. Kinds 2, 4, 16 and 44 have a partial box. Every other
		// kind blocks.
		if (kind >= 20 && kind < 40)
		{ // 可以走
			return true;
		}
		int[] box = null; // 碰撞区域块
		if (kind == 2)
		{
			box = hitBox(-8, -8, 8, 16, dir);
		}
		else if (kind == 4)
		{
			box = hitBox(0, -8, 8, 16, dir);
		}
		else if (kind == 16 || kind == 44)
		{
			box = hitBox(-8, 2, 16, 6, dir);
		}
		if (box != null)
		{
			// The fighter's feet box (14×7 around the point) is tested against the orientated box,
			// measured from the tile centre.
			return !Sprite.intersects(
					px - 7,
					py - 5,
					14,
					7,
					box[0] + tileX * 16 + 8,
					box[1] + tileY * 16 + 8,
					box[2],
					box[3]);
		}
		return false;
	}

	/*
	 * 按方向变换碰撞区域
	 * @param ox 参数1
	 * @param oy 参数2
	 * @param w 宽
	 * @param h 高
	 * @param dir 方向
	 * @return 区域
	 */
	public static int[] hitBox(int ox, int oy, int w, int h, int dir)
	{
		switch (dir)
		{
		case 0:
			// Orientations 0 and 3 mirror horizontally, 1 and 3 mirror vertically, and 2 and 4
			// swap the axes (a 90° turn).
			return new int[] { -ox - w, oy, w, h };
		case 1:
			return new int[] { ox, -oy - h, w, h };
		case 2:
			return new int[] { oy, -ox - w, h, w };
		case 3:
			return new int[] { -ox - w, -oy - h, w, h };
		case 4:
			return new int[] { -oy - h, ox, h, w };
		}
		return new int[] { ox, oy, w, h };
	}

	/*
	 * 设置地图行走动画
	 * @param image 图像
	 * @param imageOffsetX
	 * @param imageOffsetY
	 * @param stripWidth
	 * @param frameHeight
	 * @param frames
	 */
	public void setSprite(Image image, int imageOffsetX, int imageOffsetY, int stripWidth, int frameHeight, int frames)
	{
		if (image == null) // 清除可见
		{
			sprite = null;
			return;
		}
		sprite = new Sprite(null);
		sprite.setImage(image, imageOffsetX, imageOffsetY, stripWidth, frameHeight, frames);
		// The anchor sits at the horizontal centre and about four fifths down the frame, so
		// position refers to the feet.
		spriteOffsetX = sprite.frameStride / 2 + 2;
		spriteOffsetY = sprite.cellHeight * 4 / 5 + 1;
		setPosition(x, y);
	}

	/*
	 * 绘制人物
	 * @param g
	 */
	public void paint(Graphics g)
	{
		// 绘制地图精灵
		if (visible && sprite != null)
		{
			if (firstFrame) // 第一帧
			{
				firstFrame = false;
				sprite.setDirection(frameCount * direction); // 更新动画
			}

			sprite.paint(g);
		}

		// 绘制战斗精灵
		if (shown && bodySprite != null)
		{
			bodySprite.paint(g);

			// 绘制 技能特效
			Sprite banner = effectBanner;
			if (banner != null)
			{
				// 根据bodySprite移动banner
				if (bodySprite != null)
				{
					banner.setPosition(
							bodySprite.x + bodySprite.frameStride / 2 - banner.frameStride / 2,
							bodySprite.y + bodySprite.cellHeight - banner.cellHeight);
					banner.paint(g);
					banner.nextFrame();
				}
			}

			// 受击特效,播放完后清除
			Sprite hit = hitEffect;
			if (hit != null)
			{
				hit.setPosition(bodySprite.x + bodySprite.frameStride / 2 - hit.frameStride / 2, bodySprite.y + bodySprite.cellHeight
						- hit.cellHeight);
				hit.paint(g);
				if (!hit.nextFrame())
				{
					hitEffect = null;
				}
			}

			// 抖动结束后复位
			if (shakeTimer > 0)
			{
				shakeTimer--;
				if (shakeTimer <= 0)
				{
					slideBy(0, 0);
				}
			}

			// 状态
			if (status != null && status != "\u89e3\u9664")
			{
				statusIcon.setPosition(bodySprite.x + bodySprite.frameStride / 2,
						bodySprite.y + bodySprite.cellHeight / 2 + 5);
				statusIcon.paint(g);
			}

			// 执行完一次行动
			if (resultReady && !bodySprite.nextFrame() && hitTimer <= 0) // 系列动画播放,结束
			{
				resultReady = false;
				slideBy(0, 0);
				if (pendingAttack)
				{
					// 普通攻击
					pendingAttack = false;
					ShuiHuNetMIDlet.playMusic(3, 1, false);
					String detail = Resources.getItemDetail(equips[0]); // 武器描述
					{
						// 对所有目标结算武器攻击
						for (int k = 0; targets != null && k < targets.length; k++)
						{
							calcAttackDamage(this, targets[k], detail);
							Sprite icon = StatusEffect.createIcon(4);
							icon.setSequence(new int[] { 2, 1, 0, 0, 0, 0, 0x0, 0x0 });
							targets[k].hitEffect = icon;
						}

						// 武器附带 SK: 技能时追加技能效果
						int skIdx = detail.indexOf("SK:");
						// The weapon's SK: effect is added only when there is no name banner.
						if (banner == null && skIdx != -1)
						{
							int skEnd = detail.indexOf(" ", skIdx);
							if (skEnd == -1)
							{ // 取结尾
								skEnd = detail.length();
							}
							String skillName = detail.substring(skIdx + "SK:".length(),
									skEnd);
							String resolved = StatusEffect.resolveName(skillName);
							if (resolved != null && !skillName.equals(resolved))
							{
								StatusEffect effect = new StatusEffect(this, targets,
										resolved);
								effect.fromWeapon = true;
								GameScreen.instance.queueAction(effect);
							}
						}
					}
				}
			}
		}

		// 显示血量变化数字
		if (hitTimer > 0)
		{
			hitTimer--;
			if (hpChange > 0) // 绿/红 的字体颜色
			{
				g.setColor(0xFF0000); // 受伤 显示红色
			}
			else
			{
				g.setColor(0x00FF00); // 回血 显示绿色
			}
			if (bodySprite != null && shown) // 这两个条件都要满足
			{
				g.drawString((new StringBuffer()).append("").append(Math.abs(hpChange)).toString(),
						bodySprite.x + bodySprite.frameStride / 2,
						bodySprite.y + hitTimer + 10, Graphics.HCENTER
								| Graphics.TOP);
			}
		}
		else
		{
			hpChange = 0; // 避免重画时再次显示
		}
	}

	/*
	 * 消息处理,回调函数
	 */
	public synchronized boolean onMessage(Message2 message, String tag, String str)
	{
		if (message.handled)
		{
			return true;
		}
		boolean result = false;

		// 说话/触发
		if ("talkto".equals(tag))
		{
			String first = Message2.subString(str, 0, 1);
			String second = Message2.subString(str, 1, 1);

			// 首参数为数字时按坐标匹配触发脚本,否则按目标名称匹配
			if (first.charAt(0) < '0' || first.charAt(0) > '9')
			{
				if (pendingTarget != null)
				{
					String name = (new StringBuffer()).append(map.mapName).append(".").append(first).toString();
					if (name.equals(pendingTarget.name))
					{
						if ("MSG".equals(second))
						{
							GameScreen.instance.runScript(str.substring(first.length() + 1));
						}
						else
						{
							String arg1 = Message2.subString(str, 2, 1);
							String arg2 = Message2.subString(str, 3, 1);
							if ("getThing".equals(second))
							{
								grantReward(arg1, Integer.parseInt(arg2), true);
							}
							// The "+4" assumes a one-character separator after each of the four
							// fields before the remaining script.
							int restStart = first.length() + second.length() + arg1.length() + arg2.length() + 4;
							if (str.length() > restStart + 3)
							{
								String rest = str.substring(restStart);
								GameScreen.instance.runScript(rest);
							}
						}
						result = true;
					}
				}
			}
			else
			{
				// The arguments are read as x,y tile pairs (1-based). The first non-numeric field
				// ends the list and returns false.
				for (int i = 0;; i += 2) {
					String tx = Message2.subString(str, i, 1);
					char txChar = tx.charAt(0);
					if (txChar < '0' || txChar > '9') {
						return false;
					}
					String ty = Message2.subString(str, i + 1, 1);
					int tileX = Integer.parseInt(tx) - 1;
					int tileY = Integer.parseInt(ty) - 1;
					// While walking, the probe is one step ahead, with the x offset doubled. At
					// rest, the current tile is used.
					int myX = (x + 2 * stepX) / 16;
					int myY = (y + stepY) / 16;
					if (message.atRest) {
						myX = x / 16;
						myY = y / 16;
					}
					if (myX == tileX && myY == tileY) {
						int end = i + 2;
						while (true) {
							String digit = Message2.subString(str, end, 1);
							char c = digit.charAt(0);
							if (c < '0' || c > '9') {
								break;
							}
							end += 2;
						}

						String script = Message2.subString(str, end);
						GameScreen.instance.runScript(script);
						return true;
					}
				}
			}
		}
		else if ("move".equals(tag))
		{
			pendingMove = str;
			if (pendingMove != null)
			{
				moving = true;
				GameScreen.instance.menus.removeAllElements();
				new Thread(this).start();
				result = true;
			}
		}
		else if ("on".equals(tag))
		{
			return onMessage(message, "talkto", str);
		}
		return result;
	}

	public void run()
	{
		String cmd;
		String start = "start";
		int pos = 0;
		for (;;)
		{
			moving = true;
			// Commands are paused, though the loop still sleeps, while the screen skips painting
			// or flashes.
			if (!GameScreen.instance.skipPaint && !GameScreen.instance.showFlash)
			{
				cmd = Message2.subString(pendingMove, pos++, 1);
				if (cmd == null)
				{
					break;
				}
				if (cmd.startsWith("D")) // 向下移动
				{
					tryMove(0, 4);
				}
				else if (cmd.startsWith("U")) // 向上移动
				{
					tryMove(0, -4);
				}
				else if (cmd.startsWith("L")) // 向左移动
				{
					tryMove(-4, 0);
				}
				else if (cmd.startsWith("R")) // 向右移动
				{
					tryMove(4, 0);
				}
				else if (cmd.startsWith("d")) // 地图滚动向下
				{
					map.setPosition(map.viewX, map.viewY + 8);
					map.bufferValid = false;
					setPosition(x, y);
				}
				else if (cmd.startsWith("u")) // 地图滚动向上
				{
					map.setPosition(map.viewX, map.viewY - 8);
					map.bufferValid = false;
					setPosition(x, y);
				}
				else if (cmd.startsWith("l")) // 地图滚动向左
				{
					map.setPosition(map.viewX - 8, map.viewY);
					map.bufferValid = false;
					setPosition(x, y);
				}
				else if (cmd.startsWith("r")) // 地图滚动向右
				{
					map.setPosition(map.viewX + 8, map.viewY);
					map.bufferValid = false;
					setPosition(x, y);
				}
				else
				{
					// The first unknown command and everything after it are handed to the script
					// engine.
					GameScreen.instance.runScript(Message2.subString(pendingMove, pos - 1));
					break;
				}
			}

			try
			{
				Thread.sleep(150);
			}
			catch (Exception ex)
			{
				continue;
			}
			continue;
		}
		map.bufferValid = false;
		moving = false;
	}

	/*
	 * 道具使用
	 * @param item 道具名称
	 */
	public void applyItem(String item)
	{
		String detail = Resources.getItemDetail(item);
		changeHp(-parseStat(detail, " L+", 7));
		int mpGain = parseStat(detail, " M+", 8);
		int maxMp = getStat(8);
		stats[3] += mpGain;
		if (stats[3] > maxMp)
		{
			stats[3] = maxMp;
		}
		else if (stats[3] < 0)
		{
			stats[3] = 0;
		}

		// 技能效果
		String sk = findValue(detail, "SK:");
		if ("\u8c03\u67e5".equals(sk))
		{
			GameScreen.instance.inspectedChar = this;
		}
		else if ("\u9047\u654c\u51cf\u534a".equals(sk))
		{
			halfEncounterLeft = 100;
			GameScreen.instance.addInfo("\u72b6\u6001\uff1a\u9047\u654c\u51cf\u534a");
		}
		else if (sk != null)
		{
			int rate = 15;
			String rateText = findValue(detail, "rate:");
			if (rateText != null)
			{
				rate = Integer.parseInt(rateText);
			}
			if (!tryStatusHit(null, this, detail, rate) && hpChange == 0)
			{
				slideBy(6, 3);
			}
		}
	}

	/*
	 * 人物受攻击,滑动方向
	 * @param dx
	 * @param shake 滑动时间(受攻击显示)
	 */
	public void slideBy(int dx, int shake)
	{
		int delta;
		if (id >= 0)
		{
			delta = -dx; // 我方反向偏移
		}
		else
		{
			delta = dx;
		}
		if (bodySprite != null)
		{
			// The previous offset is undone before the new one is applied, so repeated calls never
			// drift. slideBy(0,0) restores the base position.
			bodySprite.x -= offsetX; // 还原
			bodySprite.x += delta;
			offsetX = delta;
			shakeTimer = shake;
		}
	}

	/*
	 * 根据等级差和属性6计算获得的经验值
	 * @param attacker
	 * @param defender
	 * @return 计算结果
	 */
	public static int calcExp(Fighter attacker, Fighter defender)
	{
		if (attacker != null && defender != null)
		{
			int idx = defender.stats[0] - attacker.stats[0] + 6;
			if (idx < 0)
			{
				idx = 0;
			}
			else if (idx >= levelFactors.length)
			{
				idx = levelFactors.length - 1;
			}
			// The level gap selects the multiplier, with the defender 6 levels above the attacker
			// landing on the middle entry, and it is clamped to the table. Defender stat 6 = 200
			// at equal levels with a roll of 100 gives 200*100*100/100/100*3/2 = 300.
			return (defender.getStat(6) * levelFactors[idx] * GameScreen.randomRange(90, 110) / 100 / 100) * 3 / 2;
		}
		return 0;
	}

	/*
	 * 获取属性5(掉落的金钱)
	 */
	public static int getMoneyDrop(Fighter f)
	{
		if (f == null)
		{
			return 0;
		}
		return f.getStat(5);
	}

	/*
	 * 是否可使用道具、技能
	 * @param item
	 * @return 可以使用,则true
	 */
	public boolean canUse(String item)
	{
		if (skills == null || skills.length <= 1)
		{
			return false;
		}
		String detail = StatusEffect.getCost(item); // 技能的消耗
		if (detail == null)
		{
			return true;
		}
		if ("\u6c89\u9ed8".equals(status))
		{ // 禁止使用
			return false;
		}
		int needL = parseStat(detail, " L+", 7);
		int needM = parseStat(detail, " M+", 8);
		// M+ and L+ costs are negative numbers, so cost M-20 needs at least 20 MP. HP must stay
		// above the cost, so the fighter cannot spend down to 0.
		if (stats[3] < -needM)
		{
			return false;
		}
		if (stats[2] <= -needL)
		{
			return false;
		}
		return true;
	}

	/*
	 * 从描述文本中取 key 之后到下一个空格为止的值
	 * @param text
	 * @param key
	 * @return 值
	 */
	public static String findValue(String text, String key)
	{
		String value = null;
		try
		{
			int start = text.indexOf(key);
			// When the key is missing, indexOf returns -1 and value stays null. A key at the end
			// of the text takes the rest of the string.
			int end = text.indexOf(' ', start + key.length());
			if (start != -1)
			{
				if (end == -1)
				{
					end = text.length();
				}
				value = text.substring(start + key.length(), end);
			}
		}
		catch (Exception ex)
		{
		}
		return value;
	}

	/*
	 * 构建附属属性(数字)
	 * @param text
	 * @return 属性列表
	 */
	public static String[] buildStatLabels(String text)
	{
		String[] labels = new String[attributeTags.length];
		int n = 0;
		for (int k = 0; k < attributeTags.length; k++)
		{
			String val = findValue(text, attributeTags[k]);
			if (val != null)
			{
				// A negative L+ value is shown as a loss label.
				if (k == 6 && val.startsWith("-"))
				{
					labels[n++] = (new StringBuffer()).append("\u635f\u8840").append(val.substring(1)).toString();
				}
				else if (k == attributeTags.length - 1)
				{
					// The last tag is a flag without a number, so only its name is shown.
					labels[n++] = attributeNames[k];
				}
				else
				{
					labels[n++] = (new StringBuffer()).append(attributeNames[k]).append(val).toString();
				}
			}
		}
		return labels;
	}

	/*
	 * 获取全部装备名称
	 * @param c 0-可用武器类别的名称
	 * @param c 1-防具名称
	 * @param c 2-饰品名称
	 * @return 装备列表
	 */
	public String[][] getEquipNames(int c)
	{
		// for c == 0, fetch all weaponGroupIds
		switch (c)
		{
		case 0:
		{
			int count = weaponGroupIds.length;
			String[][] result = new String[count][];
			for (int i = 0; i < count; i++)
			{
				result[i] = Resources.weaponGroups[weaponGroupIds[i]];
			}
			return result;
		}
		case 1:
			return new String[][] { Resources.armorNames };
		case 2:
			return new String[][] { Resources.accessoryNames };
		default:
			return null;
		}
	}

	/*
	 * 设置当前装备
	 * @param item 物品名称
	 */
	public void setEquip(String item)
	{
		String[][] slots = { Resources.armorNames, Resources.accessoryNames };
		if (item != null)
		{
			int slot = 1;
			for (int k = 0; k < slots.length; k++)
			{
				if (!GameScreen.containsItem(item, slots[k]))
				{
					continue;
				}
				if (id >= 0)
				{ // 角色
					// The previously worn item goes back into the bag before it is replaced.
					grantReward(equips[k + 1], 1, false); // 脱下旧的装备
				}
				equips[k + 1] = item;
				slot = 0;
				break;
			}
			if (slot != 0)
			{
				if (id >= 0)
				{ // 角色
					grantReward(equips[0], 1, false); // 脱下旧的装备
				}
				equips[0] = item;
			}
		}
		int[] weapon = parseEquipStats(Resources.getItemDetail(equips[0]));
		int[] armor = parseEquipStats(Resources.getItemDetail(equips[1]));
		int[] acc = parseEquipStats(Resources.getItemDetail(equips[2]));
		for (int k = 0; k < weapon.length; k++)
		{
			int idx = 14 + k;
			if (idx == 16)
			{
				// Index 16 is the attack bonus, where the weapon counts twice. Index 17 is the
				// defence bonus, where the armour counts twice. Weapon attack 10, armour 0 and
				// accessory 2 give 2*10+0+2 = 22.
				stats[14 + k] = 2 * weapon[k] + armor[k] + acc[k];
			}
			else if (idx == 17)
			{
				stats[14 + k] = weapon[k] + 2 * armor[k] + acc[k];
			}
			else
			{
				stats[14 + k] = weapon[k] + armor[k] + acc[k];
			}
		}

		// 临时属性(装备物品等导致属性降低,则进行修正)
		int maxHp = getStat(7);
		if (stats[2] > maxHp)
		{
			stats[2] = maxHp;
		}
		int maxMp = getStat(8);
		if (stats[3] > maxMp)
		{
			stats[3] = maxMp;
		}
	}

	/*
	 * 解析装备属性
	 * @param text 描述
	 * @return 属性
	 */
	public int[] parseEquipStats(String text)
	{
		String[] keys = { " ML+", " MM+", " A+", " D+", " KN+",
				" SPR+", " SP+", " DAR+" };
		int[] result = new int[keys.length];
		for (int k = 0; k < result.length; k++)
		{
			result[k] = parseStat(text, keys[k], 7 + k);
		}
		int pVal = parseStat(text, " P+", 9);
		if (pVal != 0)
		{
			// A P+ value overrides the attack entry.
			result[2] = pVal;
		}
		return result;
	}

	/*
	 * 发放奖励
	 * @param item 金钱/物品名称
	 * @param amount 数量
	 * @param announce 是否显示获得信息
	 */
	public void grantReward(String item, int amount, boolean announce)
	{
		if (item == null)
		{
			return;
		}
		if (item.indexOf(" ") != -1)
		{
			// Only the part before the first space is used as the item name.
			item = item.substring(0, item.indexOf(" "));
		}
		if ("\u91d1\u94b1".equals(item))
		{
			stats[4] += amount;
			// Money is capped at 999999.
			if (stats[4] > 999999)
			{
				stats[4] = 999999;
			}
		}
		else
		{
			if ("\u7ecf\u9a8c".equals(item))
			{
				String string = new StringBuffer().append(name).append("\u5f97\u5230").append(amount).append(item).
						toString();
				GameScreen.instance.addInfo(string);
				addExp(amount);
				return;
			}
			GameScreen.instance.bag.addItem(item, amount);
		}
		if (announce && amount > 0)
		{
			String string = new StringBuffer().append("\u83b7").append(amount).append(item).toString();
			GameScreen.instance.addInfo(string);
		}
	}

	/*
	 * 状态持续回合递减,结束时恢复; 中毒时扣血
	 */
	public void tickStatus()
	{
		if (status == null)
		{
			return;
		}
		// The post-decrement compares the old value, so a status set with 2..5 turns lasts one
		// tick longer than that number before it is cleared.
		if (statusTurns-- < 0)
		{ // 状态 结束
			setStatus(null);
			status = null;
			return;
		}
		if (status.equals("\u4e2d\u6bd2"))
		{ // 中毒状态
			// Poison damage is 10% of the current HP, not the maximum, so it shrinks each tick. At
			// 9 HP it rounds down to 0 and changeHp returns early.
			changeHp(stats[2] * 10 / 100);
		}
	}

	/*
	 * 设置状态
	 * @param newStatus 状态值
	 */
	public void setStatus(String newStatus)
	{
		int icon = -1;
		// The turn count is re-rolled even when the status is being cleared. This is harmless
		// because tickStatus ignores a null status.
		statusTurns = GameScreen.randomRange(2, 5); // 持续回合
		if (newStatus != null && (newStatus.startsWith("\u89e3\u9664") || newStatus.indexOf("\u590d\u6d3b") != -1))
		{
			newStatus = null;
		}
		status = newStatus; // 解除/复活 时状态为空

		// Recomputing the equipment bonuses first wipes any earlier status modifier, so a previous
		// buff or debuff never stacks with the new one.
		setEquip(null);
		if ("\u51b0\u51bb".equals(status) || "\u51cf\u901f".equals(status))
		{
			// 速度降低
			int delta = stats[13] * 30 / 100;
			stats[20] -= delta;
			icon = 1;
		}
		else if ("\u52a0\u901f".equals(status))
		{
			// 速度提高
			int delta = stats[13] * 30 / 100;
			stats[20] += delta;
			icon = 0;
		}
		else if ("\u51cf\u653b".equals(status))
		{
			// 攻击降低
			int delta = stats[9] * 30 / 100;
			stats[16] -= delta;
			icon = 3;
		}
		else if ("\u52a0\u653b".equals(status))
		{
			// 攻击提高
			int delta = stats[9] * 30 / 100;
			stats[16] += delta;
			icon = 2;
		}
		else if ("\u51cf\u9632".equals(status))
		{ // 防御降低
			int delta = stats[10] * 30 / 100;
			stats[17] -= delta;
			icon = 5;
		}
		else if ("\u52a0\u9632".equals(status))
		{ // 防御提高
			int delta = stats[10] * 30 / 100;
			stats[17] += delta;
			icon = 4;
		}
		else if ("\u77e5\u8bc6".equals(status))
		{ // 知识提高
			int delta = stats[11] * 30 / 100;
			stats[18] += delta;
			icon = 6;
		}
		else if ("\u7cbe\u795e".equals(status))
		{ // 精神提高
			int delta = stats[12] * 30 / 100;
			stats[19] += delta;
			icon = 7;
		}
		else if ("\u7761\u7720".equals(status))
		{ // 变成等待状态
			acted = false;
			actionDone = false;
			icon = 8;
		}
		else if ("\u4e2d\u6bd2".equals(status))
		{ // 自己回合,每次损失当前血量的10%
			icon = 9;
		}
		else if ("\u6df7\u4e71".equals(status))
		{ // 混乱
			icon = 10;
		}
		if (icon != -1)
		{
			// 更新状态图标帧(每个状态一帧) 共11帧
			Image sheet = GameScreen.instance.statusIconSheet;
			int width = sheet.getWidth();
			int cellW = width / 11; // 帧宽度
			statusIcon.setImage(sheet, icon * cellW, 0, cellW, sheet.getHeight(), 1);
		}
	}

	/*
	 * 获取属性
	 * 手持武器/穿戴装备的叠加属性
	 * 属性7~13叠加
	 */
	public int getStat(int idx)
	{
		if (idx >= 0 && idx < stats.length)
		{
			if (idx >= 7 && idx <= 13)
			{
				// Stats 7..13 are base values and stats 14..20 hold the equipment and status bonus
				// for the same attribute at the same offset, so getStat(7) is base max HP plus its
				// bonus. Outside 0..24 it returns 0.
				return stats[idx] + stats[14 + (idx - 7)];
			}
			return stats[idx];
		}
		return 0;
	}

	/*
	 * 计算普通攻击的伤害
	 * 含暴击、闪避和附带状态
	 */
	public static int calcAttackDamage(Fighter attacker, Fighter defender, String skill)
	{
		if (attacker.name == null)
		{
			return 0;
		}

		int dmg = 0; // 伤血
		int diff = (attacker.getStat(9) - defender.getStat(10)) / 2;
		// Base hit is 5 plus half of stat 0 plus half the attack-minus-defence gap, jittered by
		// ±10%. A negative gap can push the result below 1, which the next check raises to 1.
		dmg = 5 + attacker.getStat(0) / 2 + diff * GameScreen.randomRange(90, 110) / 100;
		if (dmg <= 0)
		{ // 伤血不能为负
			dmg = 1;
		}
		// 暴击
		int levelBonus = 10 + 2 * (attacker.getStat(0) - defender.getStat(0)); // 暴击=10 + 2*等级差
		if (levelBonus <= 0)
		{
			levelBonus = 0;
		}
		int critChance = levelBonus + attacker.getStat(21); // 暴击概率
		if (GameScreen.randomRange(0, 100) <= critChance)
		{
			// Integer form of ×1.5 that rounds up. 7 becomes 7+4 = 11.
			dmg += (dmg + 1) / 2; // 暴击 伤血约 * 1.5
		}

		// 闪避率 = 速度差/3 + 5
		int missChance = (defender.getStat(13) - attacker.getStat(13)) / 3 + 5;
		if (GameScreen.randomRange(0, 100) < missChance)
		{
			defender.slideBy(6, 3);
			return 0;
		}
		tryStatusHit(attacker, defender, skill, 6);
		if (attacker.critical)
		{
			dmg = 2 * dmg;
		}
		if (defender != null)
		{
			defender.changeHp(dmg);
		}
		// The value is read from the attacker's weapon text, and it heals the attacker.
		int leech = defender.parseStat(skill, "LeechL+", 2);
		if (leech != 0)
		{
			attacker.changeHp(-leech);
		}
		return dmg;
	}

	/*
	 * 技能伤害
	 * @param attacker
	 * @param defender
	 * @param skill
	 * @return 伤血
	 */
	private static int calcSkillDamage(Fighter attacker, Fighter defender, String skill)
	{
		int dmg = 0; // 伤血
		// A skill with no L+ entry, or with L+0, deals no damage here and skips the dodge roll
		// completely.
		int power = -attacker.parseStat(StatusEffect.resolveName(skill), " L+", 2);
		if (power == 0)
		{
			return 0;
		}
		// The skill's L+ value is negated so that damage skills, written as L-, become positive.
		// Knowledge (11+18) is set against spirit (12+19), and half the gap is added.
		dmg = power + (attacker.stats[11] + attacker.stats[18] - (defender.stats[12] + defender.stats[19])) / 2;
		dmg = dmg * GameScreen.randomRange(90, 110) / 100;
		if (dmg <= 0)
		{ // 伤血不能为负
			dmg = 1;
		}

		// 躲闪.速度/4
		int missChance = (defender.getStat(13) - attacker.getStat(13)) / 4;
		if (GameScreen.randomRange(0, 100) < missChance)
		{
			defender.slideBy(6, 3);
			return 0;
		}
		if (attacker.critical)
		{
			dmg = 2 * dmg;
		}
		if (defender != null)
		{
			defender.changeHp(dmg);
		}
		return dmg;
	}

	/*
	 * 解析数字/百分比数字
	 * @param text 描述
	 * @param key tag
	 * @param statIdx 百分比对应的属性索引
	 * @return 解析得到的数字
	 */
	public int parseStat(String text, String key, int statIdx)
	{
		String raw = findValue(text, key);
		int result = 0;
		if (raw != null)
		{
			if (raw.endsWith("%"))
			{
				// A value ending in % is a percentage of the given stat. With getStat(7) = 300,
				// "L+20%" yields 60.
				result = getStat(statIdx) * Integer.parseInt(raw.substring(0, raw.length() - 1)) / 100;
			}
			else
			{
				result = Integer.parseInt(raw);
			}
		}
		return result;
	}

	/*
	 * 使用技能
	 * 伤害技能结算伤害和状态,回复类技能结算回血
	 * @param attacker
	 * @param defender
	 * @param skill
	 */
	public static void useSkill(Fighter attacker, Fighter defender, String skill)
	{
		if (skill == null)
		{
			return;
		}
		// 非回复类技能
		if (skill.indexOf("\u56de\u519b") == -1 && skill.indexOf("\u56de\u590d") == -1 && skill.indexOf("\u590d\u6d3b") == -1)
		{
			calcSkillDamage(attacker, defender, skill);
			skill = StatusEffect.resolveName(skill);
			int rate = 100;
			String rateText = findValue(skill, "rate:");
			if (rateText != null)
			{
				rate = Integer.parseInt(rateText);
			}

			// 状态 未命中且无伤害时抖动
			if (!tryStatusHit(attacker, defender, skill, rate) && defender.hpChange == 0)
			{
				defender.slideBy(6, 3);

			}
			return;
		}

		skill = StatusEffect.resolveName(skill);
		int healAmt = defender.parseStat(skill, " L+", 7);
		if (healAmt > 0)
		{
			healAmt += attacker.stats[11] / 4;
		}
		else if (healAmt < 0)
		{
			healAmt -= attacker.stats[11] / 4;
		}

		// 补血
		if (!defender.isDead() || skill.indexOf("\u590d\u6d3b") != -1)
		{
			// changeHp treats positive values as damage, so the heal amount is negated.
			defender.changeHp(-healAmt * GameScreen.randomRange(90, 110) / 100);
		}
	}

	/*
	 * 尝试状态命中,SK效果命中
	 * <p>
	 * 命中率 + 知识差/3 + 等级差*3
	 *
	 * @param attacker 
	 * @param defender
	 * @param text
	 * @param rate 命中率
	 * @return 命中,则true
	 */
	private static boolean tryStatusHit(Fighter attacker, Fighter defender, String text, int rate)
	{
		if (text != null)
		{
			String skill = findValue(text, "SK:");
			if (attacker != null && defender != null)
			{
				// The chance rises by a third of the knowledge gap plus three per level of
				// advantage.
				rate += (attacker.getStat(11) - defender.getStat(11)) / 3 + (attacker.getStat(0) - defender.getStat(0)) * 3;
			}
			// Only text that StatusEffect.hasTagE recognises uses the computed rate. Any other
			// text makes the status land on every call.
			if (!StatusEffect.hasTagE(text))
			{
				rate = 100; // 必定命中状态
			}

			if (defender != null && skill != null)
			{
				// randomRange(0,100) is compared with <=, so rate 0 can still hit when the roll is
				// 0.
				if (GameScreen.randomRange(0, 100) <= rate)
				{
					defender.setStatus(skill);
					return true;
				}
			}
		}
		return false;
	}
}
