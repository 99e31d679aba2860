/*
 * Runs one drag race against a boss car inside a fixed 176x208 area, plus the loading, intro
 * dialog, result and lose screens around it. paint picks a drawing method from the shared state
 * field. drawLoading loads one asset group per frame and then calls initRace, which takes the
 * car's stats from the tables and places the brake line. drawPlaying then shows the countdown
 * lights, moves both cars each frame through updateRace, and scrolls the track. Once both scores
 * are non-zero it shows the result, updates GameData.playerData and saves it. Keys reach this
 * screen through the shared pressedKeys field, and paint clears that field after every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DragRace extends GameScreen {

	public DragRace(GameMIDlet g) {
		super(g);
		shop = new Burst(this);
	} // end constructor

	/**
	 * Draws the current state into the 176x208 play area, then fills any part of the real canvas
	 * outside that area with black.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			g.setClip(0, 0, 176, 208);
			switch (state) {
			case STATE_LOAD_RACE:
				drawLoading(g);
				break;
			case STATE_LOGO:
				paintLogo(g);
				break;
			case STATE_MENU:
				paintMenu(g);
				break;
			case STATE_PLAYING:
				drawPlaying(g);
				break;
			case STATE_BOSS_SELECT:
				paintBossSelect(g);
				break;
			case STATE_HELP:
				drawTabMenu(g);
				break;
			case STATE_OPTIONS:
				paintOptions(g);
				break;
			case STATE_GARAGE:
				paintGarage(g);
				break;
			case STATE_PAUSE:
				paintPause(g);
				break;
			case STATE_TITLE:
				paintTitle(g);
				break;
			case STATE_START_GAME:
				paintStartGame(g);
				break;
			case STATE_RACE_INTRO:
				drawRaceIntro(g);
				break;
			// State 14 is the lose screen; drawPlaying enters it through setState((byte) 14).
			case 14:
				drawLose(g);
				break;
			case STATE_PURCHASE:
				paintPurchase(g);
				break;
			default:
				break;
			}
		} catch (Exception e) {

		} finally {
			// Runs in finally, so a key press counts for one painted frame even when drawing
			// throws.
			pressedKeys = 0;
		}
		// The clip is widened to the whole canvas so the bars right of x 176 and below y 208 can
		// be filled. On a 176x208 canvas both bars have zero size.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(176, 0, getWidth() - 176, getHeight());
		g.fillRect(0, 208, 176, getHeight() - 208);
	} // end method:paint

	/**********************************************************************************************
	 * 比赛数据
	 **********************************************************************************************/
	private static final byte GAME_START = 0;
	/**
	 * Race sub-states kept in gameState while state is STATE_PLAYING; drawPlaying and
	 * drawCountdown switch on them.
	 */
	private static final byte GAME_RUNNING = 1;
	private static final byte GAME_RESULT = 2;
	private static final byte GAME_COUNTDOWN = 3;

	/**
	 * Indexed [side][type]. Side 0 is the player, drawn with carType (0 to 4); side 1 is the
	 * opponent, drawn with bossIndex + 1 (1 to 3). The normal, z and h sets are drawn in phases 0,
	 * 1 and 3.
	 */
	public Sprite[][] normalCars = new Sprite[2][5];
	public Sprite[][] zCars = new Sprite[2][5];
	public Sprite[][] hCars = new Sprite[2][5];

	public Sprite burst = null;
	public Sprite[] lights = new Sprite[3];

	public Image[] backs = new Image[2];
	public Image[] roads = new Image[2];

	public Image[] results = new Image[3];

	public Image[] hudIcons = new Image[2];

	public int startOffset;
	public int countdown = 0; 
	public byte resultTimer = 0;
	public byte failTimer = 0;
	/**
	 * Remaining explosion frames, [0] for the player and [1] for the opponent. A crash sets it to
	 * twice the burst frame count, and drawCars counts it down.
	 */
	public byte[] burstFrames = new byte[2]; 

	public byte carType;
	/**
	 * Index of the 208-pixel road tile at scrollY; drawBackground draws this tile and the one
	 * above it.
	 */
	public byte tileRow;
	/**
	 * Track Y at the top of the view. Screen Y is track Y minus scrollY.
	 */
	public int scrollY;

	/**
	 * Phase values: 0 accelerating, 1 braking, 2 exploded, 3 sliding sideways.
	 */
	public byte playerPhase;
	public byte opponentPhase;
	/**
	 * Track pixels. Cars move up, so Y falls from 1440 toward the stop line at 45.
	 */
	public int playerY;
	public int playerX;
	public int opponentY;
	public int opponentX; 

	/**
	 * One row per carType. Speeds are in hundredths of a pixel per frame, because updatePlayer
	 * moves speed / 100 pixels. Column 2 is also the cap for brake force and the step for sideways
	 * speed.
	 */
	public final int[][] carStats = {
			//初速,最大速率,加速度,刹车强度,刹车增量
			{ 0, 1500, 60, 16, 2 }, { 0, 1600, 50, 10, 2 }, { 0, 1700, 56, 12, 2 },
			{ 0, 1800, 60, 15, 2 }, { 0, 2000, 70, 20, 4 } };

	/**
	 * One row per bossIndex, 0 to 2, with the same column meaning as carStats.
	 */
	public final int[][] opponentStats = { 
			//初速,最大速率,加速度,刹车强度,刹车增量
			{ 0, 1600, 56, 10, 2 }, { 0, 1700, 56, 12, 2 }, { 0, 1800, 60, 15, 2 } };

	/**
	 * Grows only in phase 3 and moves the car left by playerLateralSpeed / 100 pixels per frame.
	 */
	public int playerLateralSpeed;
	public int playerSpeed;
	public int playerTopSpeed;
	public int playerAccel;
	/**
	 * Current brake force. It grows by playerBrakeStep each braking frame until it reaches
	 * playerAccel.
	 */
	public int playerBrake;
	public int playerBrakeStep;

	public int opponentLateralSpeed;
	public int opponentSpeed;
	public int opponentTopSpeed;
	public int opponentAccel;
	public int opponentBrake;
	public int opponentBrakeStep;

	/**
	 * Track Y of the white brake band drawn by drawBackground; lineHeight is the band's thickness.
	 */
	public int playerFinishY;
	public int lineHeight;
	/**
	 * Track Y at which the opponent starts braking. It has no band of its own.
	 */
	public int opponentFinishY;

	/**
	 * Set once a car stops updating, either at the stop line or when held at x 48.
	 */
	public boolean playerDone;
	public boolean opponentDone;

	public byte gameState;

	/**********************************************************************************************
	 * 初始化比赛数据,加载赛道图片
	 **********************************************************************************************/
	private void initRace() {
		// Indexes carStats, so it must be 0 to 4.
		carType = GameData.playerData[0];// 用户买的赛车
		burstFrames[1] = burstFrames[0] = 0;
		// Both timers start at 40; drawLose decrements failTimer every other frame.
		resultTimer = failTimer = 40;
		// scrollY 1248 is six 208-pixel tiles. With the cars at 1440 they start 192 pixels below
		// the top of the view.
		scrollY = 1248;
		tileRow = 6;
		playerScore = 0;
		opponentScore = 0;

		setGameState(GAME_COUNTDOWN);

		playerY = 1440;// 144*10
		playerX = 70;

		opponentY = 1440;// 144*10
		opponentX = 110;

		playerLateralSpeed = playerSpeed = carStats[carType][0];
		playerTopSpeed = carStats[carType][1];
		playerAccel = carStats[carType][2];
		playerBrake = carStats[carType][3];
		playerBrakeStep = carStats[carType][4];

		opponentLateralSpeed = opponentSpeed = opponentStats[bossIndex][0];
		opponentTopSpeed = opponentStats[bossIndex][1];
		opponentAccel = opponentStats[bossIndex][2];
		opponentBrake = opponentStats[bossIndex][3];
		opponentBrakeStep = opponentStats[bossIndex][4];

		// Difficulty option 0 to 2 picks the range passed to GameData.random. Any other value
		// leaves startOffset at its previous value.
		switch (GameData.options[0]) {
		case 0:
			startOffset = GameData.random(-30, 80);
			break;
		case 1:
			startOffset = GameData.random(-20, -70);
			break;
		case 2:
			startOffset = GameData.random(-10, -60);
			break;
		}
		// Puts the band at the distance needed to stop from top speed, above the stop line at 45.
		// For carType 0 playerBrakeDistance gives 280, so the band sits at 325.
		playerFinishY = playerBrakeDistance() + 45;
		opponentFinishY = opponentBrakeDistance() + 45 + startOffset;
		lineHeight = 20;

		playerPhase = 0;
		opponentPhase = 0;
		playerDone = false;
		opponentDone = false;
		// Set to true only by a player crash in updatePlayer; drawPlaying reads it to choose the
		// lose screen.
		newGame = false;
		loadTrack();
	}// end method:initRace

	/**********************************************************************************************
	 * 加载图片
	 **********************************************************************************************/
	private void loadTrack() {
		// Old references are dropped before loading so the previous track's images can be
		// garbage-collected first.
		for (int i = 0; i < backs.length; i++) {
			backs[i] = null;
		}
		for (int i = 0; i < roads.length; i++) {
			roads[i]=null;
		}
		// roads[0] is the repeated road tile and roads[1] the tile drawn for row 0. Bosses 0 and 1
		// share road10.
		switch (bossIndex) {
			case 0:
				roads[0] = GameData.loadImage("/road10.png");
				roads[1] = GameData.loadImage("/road11.png");
				break;
			case 1:
				roads[0] = GameData.loadImage("/road10.png");
				roads[1] = GameData.loadImage("/road21.png");
				break;
			case 2:
				roads[0] = GameData.loadImage("/road30.png");
				roads[1] = GameData.loadImage("/road31.png");
				break;
		}		
		for (int i = 0; i < backs.length; i++) {
			// The file name is bossIndex + 1 followed by i; bossIndex 1 loads /back20.png and
			// /back21.png.
			backs[i] = GameData.loadImage("/back" + (bossIndex + 1) + i + ".png");
		}
	}// end method:loadTrack

	/**********************************************************************************************
	 * 读取图片
	 * 
	 * @param index
	 **********************************************************************************************/
	private void loadStage(int index) {
		// Each stage number loads one group of assets. Stages without a case load nothing, so
		// drawLoading only spends frames on them.
		switch (index) {
		case 0:
			burst = new Sprite("/burst.png", 4, 16, 16);
			break;
		case 1:
			lights[0] = new Sprite("/red.png", 3, 6, 6);
			lights[1] = new Sprite("/yellow.png", 3, 6, 6);
			lights[2] = new Sprite("/green.png", 3, 6, 6);
			break;

		case 2:
			for (int i = 0; i < 3; i++) {
				results[i] = GameData.loadImage("/result" + i + ".png");
			}
			break;
		// Opponent cars only get types 1 to 3; types 0 and 4 exist only for the player.
		case 3: { // 读取汽车
			for (int i = 0; i < 2; i++) {
				normalCars[i][1] = new Sprite("/car" + i + "1.png", 1, 10, 16);
				normalCars[i][2] = new Sprite("/car" + i + "2.png", 1, 10, 16);
				normalCars[i][3] = new Sprite("/car" + i + "3.png", 1, 9, 18);
				zCars[i][1] = new Sprite("/zcar" + i + "1.png", 1, 16, 16);
				zCars[i][2] = new Sprite("/zcar" + i + "2.png", 1, 16, 16);
				zCars[i][3] = new Sprite("/zcar" + i + "3.png", 1, 18, 17);
				hCars[i][1] = new Sprite("/hcar" + i + "1.png", 1, 16, 10);
				hCars[i][2] = new Sprite("/hcar" + i + "2.png", 1, 17, 10);
				hCars[i][3] = new Sprite("/hcar" + i + "3.png", 1, 18, 9);
			}
			normalCars[0][0] = new Sprite("/car00.png", 1, 10, 16);
			normalCars[0][4] = new Sprite("/car04.png", 1, 11, 19);
			zCars[0][0] = new Sprite("/zcar00.png", 1, 16, 16);
			zCars[0][4] = new Sprite("/zcar04.png", 1, 18, 18);
			hCars[0][0] = new Sprite("/hcar00.png", 1, 16, 10);
			hCars[0][4] = new Sprite("/hcar04.png", 1, 19, 10);
		}
			break;
		case 4:// 1P和CPU标记
			hudIcons[0] = GameData.loadImage("/1p.png");
			hudIcons[1] = GameData.loadImage("/cpu.png");
			break;
		case 12:
			raceLoaded = true;// 读取完成
			break;
		}
	}// end method:loadStage

	/**********************************************************************************************
	 * 分步读取图片
	 **********************************************************************************************/
	private void drawLoading(Graphics g) {
		// Loads one stage per frame. Stages 5 to 11 load nothing and stage 12 sets raceLoaded, so
		// the race starts on the following frame. loadStep goes back to 0 so the next load starts at
		// stage 0.
		if (raceLoaded) {
			// Resetting loadStep makes the next race load again from stage 0.
			loadStep = 0;
			initRace();
			ready = true;
			setState(STATE_PLAYING);
			return;
		}
		loadStage(loadStep++);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0x0ffff0);
		g.drawString("白色刹车带处按5键刹车", 88, 104, Graphics.TOP|Graphics.HCENTER);
		g.setColor(0xffffff);
		// The bar grows 10 pixels per stage and stops growing after stage 10. At loadStep 3 it is
		// 76 wide; from 11 on it is 146.
		g.fillRect(15, 175, (loadStep > 10 ? 10 : loadStep) * 10 + 46, 4);
		g.fillRect(14, 176, (loadStep > 10 ? 10 : loadStep) * 10 + 48, 2);

		GameData.drawText(g, "读取中", 22, 155, 0xffffff, 0, 20);
	}// end method:drawLoading

	/**********************************************************************************************
	 * 比赛中的返回键和左软键处理
	 **********************************************************************************************/
	private boolean handleRaceKeys() {
		// Returns true when soft key 2 or 1 changed the screen, so drawPlaying skips the race for
		// that frame.
		if (pressedKeys == 0) {
			return false;
		}
		boolean dispatched = false;

		// else-if makes soft key 2 win when both soft keys are pressed in one frame.
		if (consumeKey(KEY_SOFTKEY2)) {
			setState(STATE_MENU);
			menuIndex = 1;
			dispatched = true;
		} else if (consumeKey(KEY_SOFTKEY1)) {
			setState(STATE_PAUSE);
			dispatched = true;
		}
		return dispatched;
	}// end handleRaceKeys

	/**********************************************************************************************
	 * 切换比赛状态
	 * 
	 * @param newState
	 **********************************************************************************************/
	private void setGameState(byte newState) {
		// Only GAME_COUNTDOWN resets anything, so the lights restart from the first red frame.
		gameState = newState;
		switch (gameState) {
		case GAME_COUNTDOWN:
			countdown = 0;
			break;
		}
	}// end method:setGameState


	/**********************************************************************************************
	 * 比赛失败的画面，按任意键或计时结束后重置存档
	 * 
	 * @param g
	 **********************************************************************************************/
	private void drawLose(Graphics g) {
		// Any key, or the timer running out, writes a fixed record, saves it and returns to the
		// menu.
		if (pressedKeys != 0 || failTimer == 0) {
			ready = false;
			// The whole save record is replaced, not edited, and then written by savePlayer.
			GameData.playerData = new byte[] { -1, 14, 0, 0, 0, 0 };// 输的状态
			savePlayer();
			setState(STATE_MENU);
		}
		// Once failTimer reaches 0 the screen is left in this same frame, so nothing is drawn.
		if (failTimer > 0) {
			GameData.drawBackdrop(g, 0);
			GameData.drawText(g, "你失败了", 88, 104, 0xffffff, 0, 17);
		}
		// The continue prompt shows only while more than 10 ticks remain.
		if (failTimer > 10) {
			GameData.drawText(g, "按任意键继续", 88, 188, 0xffffff, 0XFF0000, 17);
		}

		// Counting down on even frames only makes 40 ticks last about 80 frames.
		if (GameData.frame % 2 == 0) {
			failTimer--;
		}
	}// end method:drawLose

	/**********************************************************************************************
	 * 计算玩家赛车的刹车距离
	 * 
	 * @return 刹车距离
	 **********************************************************************************************/
	private int playerBrakeDistance() {
		// Models braking from top speed. Each frame the brake force rises by the step until it
		// would reach acceleration, then speed falls by acceleration each frame. The summed speeds
		// divided by 100 give pixels.
		int distance = 0;
		int momentum = 0;
		int speed = playerTopSpeed;
		// Number of frames the brake force is still ramping. For carType 0 this is (60 - 16) / 2 =
		// 22, which leaves speed at 1500 - 858 = 642 and distance at 24904.
		int brakeStages = (playerAccel - playerBrake) / playerBrakeStep;
		for (byte i = 1; i <= brakeStages; i++) {
			speed -= (playerBrake + playerBrakeStep * i);
			distance += speed;
		}
		// The rest of the stop, for carType 0: 642 / 60 = 10 frames adding 3120, so it returns
		// (24904 + 3120) / 100 = 280.
		int accelStages = speed / playerAccel;
		for (byte i = 1; i <= accelStages; i++) {
			speed -= playerAccel;
			momentum += speed;
		}
		return (distance + momentum) / 100;
	}// end method:playerBrakeDistance

	/**
	 * Does the same as playerBrakeDistance with the opponent's stats. For bossIndex 0 it has 23
	 * ramp frames and 14 further frames, totalling 35012 and returning 350, so opponentFinishY is
	 * 395 + startOffset.
	 */
	private int opponentBrakeDistance() {
		int distance = 0;
		int momentum = 0;
		int speed = opponentTopSpeed;
		int brakeStages = (opponentAccel - opponentBrake) / opponentBrakeStep;
		for (byte i = 1; i <= brakeStages; i++) {
			speed -= (opponentBrake + opponentBrakeStep * i);
			distance += speed;
		}
		int accelStages = speed / opponentAccel;
		for (byte i = 1; i <= accelStages; i++) {
			speed -= opponentAccel;
			momentum += speed;
		}
		return (distance + momentum) / 100;
	}// end method:opponentBrakeDistance

	/**********************************************************************************************
	 * 每帧更新比赛
	 **********************************************************************************************/
	private void updateRace() {
		// The player brakes only while fire is held; the opponent brakes by itself on reaching
		// its computed point.
		switch (playerPhase) {
		case 0:
			if (isKeyHeld(KEY_FIRE)) {
				playerPhase = 1;
			}
			break;
		}
		switch (opponentPhase) {
		case 0:
			if (opponentY <= opponentFinishY) {
				opponentPhase = 1;
			}
			break;
		}

		// Both cars move before scrolling, so the view follows the player's new Y.
		updatePlayer();
		updateOpponent();
		updateScroll();
	}// end method:updateRace

	/**********************************************************************************************
	 * scrollY游戏场景移动,其中playerY是赛车在游戏场景中行驶的距离
	 **********************************************************************************************/
	private void updateScroll() {
		// While scrollY is above 20 the view only moves up, keeping the player 104 pixels below
		// the top. At 20 or less it glides 2 pixels per frame toward 0 by itself.
		if(scrollY>20){
			if (playerY - scrollY <= 104) {//赛车在屏幕上静止，场景移动
				scrollY = playerY - 104;
				
			} 
		}else if(scrollY>0){
			scrollY-=2;
		}
		
		// scrollY 300 gives row 2. drawRoad then draws row 2 at screen Y 116 and row 1 at -92,
		// which together cover the screen.
		tileRow = (byte) (1 + scrollY / 208);
		
	}// end method:updateScroll

	/**********************************************************************************************
	 * 玩家赛车的运动
	 **********************************************************************************************/
	private void updatePlayer() {
		if (!playerDone) {
			switch (playerPhase) {
			case 0:
				playerSpeed += playerAccel;
				// Snaps to top speed when one more step would reach it. For carType 0, speed 1440
				// becomes 1500 in the next frame, not later.
				if (playerSpeed + playerAccel >= playerTopSpeed)
					playerSpeed = playerTopSpeed;
				break;
			case 1:
				// When the next step would reach playerAccel, the force is set to playerAccel and
				// the car switches to the sideways slide.
				playerBrake += playerBrakeStep;
				if (playerBrake + playerBrakeStep >= playerAccel) {
					playerBrake = playerAccel;
					playerPhase = 3;
				}
				playerSpeed -= playerBrake;
				break;
			case 3:		
				playerLateralSpeed += playerAccel;
				if (playerLateralSpeed + playerAccel >= playerTopSpeed)
					playerLateralSpeed = playerTopSpeed;		
				playerSpeed -= playerBrake;
				// Stops the car when one more brake step would take it to 0 or below.
				if (playerSpeed + playerBrake <= 0)
					playerSpeed = 0;
				// Checked before this frame's sideways move. Each phase-3 frame that starts at x 0
				// or less adds one to the score.
				if (playerX <= 0) {
					playerScore ++;
					//边道
				}
				break;
			}
			playerY -= playerSpeed / 100;
			// Reaching the stop line in phase 0 or 1 means the car never finished braking. It
			// explodes, marks newGame, and sets playerData[0] to -1.
			if (playerY <= 45) {//到达终点
				playerY = 45;
				switch (playerPhase) {
				case 0:
				case 1:
					burstFrames[0] = (byte) (burst.frames * 2);
					playerPhase = 2;
					newGame = true;
					GameData.playerData[0]=-1;
					playerScore =-1;
					break;
				}
				playerDone = true;//打的结果判断之前，玩家是否到达终点
			}
			playerX -= playerLateralSpeed / 100;
			// Below track Y 128 a slide to the left is stopped at x 48 and ends the car's race.
			// Above that line the car may keep sliding past 0 and score.
			if (playerX < 48 && playerY > 128) {
				playerDone = true;
				playerX = 48;
			}
			// Being done always leaves the score at -2, which overrides the -1 set by a crash.
			if (playerDone) {
				playerScore = -2;
			}
		}
	}// end method:updatePlayer

	/**********************************************************************************************
	 * 老板赛车的运动
	 **********************************************************************************************/
	private void updateOpponent() {
		// Works like updatePlayer with the opponent's fields, except that a crash neither sets
		// newGame nor changes playerData.
		if (!opponentDone) {
			switch (opponentPhase) {
			case 0:
				opponentSpeed += opponentAccel;
				if (opponentSpeed + opponentAccel >= opponentTopSpeed)
					opponentSpeed = opponentTopSpeed;
				break;
			case 1:
				opponentBrake += opponentBrakeStep;
				if (opponentBrake + opponentBrakeStep >= opponentAccel) {
					opponentBrake = opponentAccel;
					opponentPhase = 3;
				}
				opponentSpeed -= opponentBrake;
				break;
			case 3:		
				opponentLateralSpeed += opponentAccel;
				if (opponentLateralSpeed + opponentAccel >= opponentTopSpeed)
					opponentLateralSpeed = opponentTopSpeed;
				opponentSpeed -= opponentBrake;
				if (opponentSpeed + opponentBrake <= 0)
					opponentSpeed = 0;
				if (opponentX <= 0) {
					
					opponentScore++;
				}
				break;
			}
			opponentY -= opponentSpeed / 100;
			if (opponentY <= 45) {
				opponentY = 45;
				switch (opponentPhase) {
				case 0:
				case 1:
					burstFrames[1] = (byte) (burst.frames * 2);
					opponentPhase = 2;
					opponentScore = -1;
					break;
				}
				opponentDone = true;
			}
			opponentX -= opponentLateralSpeed / 100;
			if (opponentX < 48 && opponentY > 128) {
				opponentX = 48;
				opponentDone = true;
			}
			if (opponentDone) {
				opponentScore = -2;
			}
		}
	}// end method:updateOpponent

	/**********************************************************************************************
	 * 绘制比赛画面
	 **********************************************************************************************/	
	private void drawRace(Graphics g) {
		drawBackground(g);
		drawCars(g);
	}

	private void drawBackground(Graphics g) {
		// 绘制青草
		g.setColor(bossIndex == 2 ? 0x666666 : 0x485871);
		g.fillRect(0, 0, 176, 208);
		// 终点
		g.setColor(0xffffff);
		g.fillRect(0, playerFinishY - scrollY, 176, lineHeight);
		//画路面
		drawRoad(g, tileRow);
		drawRoad(g, (byte) (tileRow - 1));
	}
	
	private void drawRoad(Graphics g, byte row) {
		// Row 0 draws only roads[1]; every other row draws both side images under roads[0].
		int py = (row) * 208 - scrollY;
		if (row < 1) {
			g.drawImage(roads[1], 0, py, Graphics.TOP|Graphics.LEFT);
		} else {
			g.drawImage(backs[0], 176, py, Graphics.TOP|Graphics.RIGHT);
			g.drawImage(backs[1], 0, py, Graphics.TOP|Graphics.LEFT);
			g.drawImage(roads[0], 0, py, Graphics.TOP|Graphics.LEFT);
		}
		

	}
	
	/**绘制双方赛车
	 * 0 加速 ,1 刹车 ,2 爆炸 ,3 侧滑
	 * @param g
	 */
	private void drawCars(Graphics g) {
		
		switch (playerPhase) {
		case 0:
			// The player sprite is chosen by carType, the opponent's by bossIndex + 1.
			normalCars[0][carType].draw(g, playerX, playerY - scrollY);// 0普通，0 赛车类型
			break;
		case 1:
			zCars[0][carType].draw(g, playerX, playerY - scrollY);// 1帧
			break;
		case 2:
			if (burstFrames[0] > 0) {
				burst.draw(g, playerX, playerY - scrollY);
				burstFrames[0]--;
			}
			break;
		case 3:
			hCars[0][carType].draw(g, playerX, playerY - scrollY);// 1帧
			break;
		}
		switch (opponentPhase) {
		case 0:
			normalCars[1][bossIndex + 1].draw(g, opponentX, opponentY - scrollY);
			break;
		case 1:
			zCars[1][bossIndex + 1].draw(g, opponentX, opponentY - scrollY);
			break;
		case 2:
			if (burstFrames[1] > 0) {
				burst.draw(g, opponentX, opponentY - scrollY);
				burstFrames[1]--;
			}
			break;
		case 3:
			hCars[1][bossIndex + 1].draw(g, opponentX, opponentY - scrollY);
			break;
		}
		g.setClip(0, 0, 176, 208);
		g.drawImage(hudIcons[0], playerX - 14, playerY - scrollY - 40, Graphics.TOP|Graphics.LEFT);
		int hudY = opponentY - scrollY - 40;
		// Only the opponent marker is clamped, so it stays at the top or bottom edge when that car
		// is off screen.
		if (hudY <= 0) {
			hudY = 0;
		} else if (hudY >= 208) {
			hudY = 208 - hudIcons[1].getHeight();
		}
		g.drawImage(hudIcons[1], opponentX - 14, hudY, Graphics.TOP|Graphics.LEFT);
	}

	/**********************************************************************************************
	 * 比赛界面
	 **********************************************************************************************/
	private void drawPlaying(Graphics g) {
		// When a soft key has changed the screen, nothing is drawn or updated this frame and
		// clearKeys is skipped.
		if (handleRaceKeys()) {
			return;
		}
		drawRace(g);
		// Called every frame, but it only acts in GAME_COUNTDOWN.
		drawCountdown(g);
		switch (gameState) {
		case GAME_START:
			if (pressedKeys != 0) {
				setGameState(GAME_COUNTDOWN);
			}
			GameData.drawText(g, "按任意键开始", 88, 104, 0xffffff, 0XFF0000, 17);
			break;
		case GAME_RUNNING:
			updateRace();
			// Each score becomes -2 once its car is done, and counts up for every phase-3 frame
			// spent at x 0 or less. The race ends only when both are non-zero.
			if (playerScore != 0 && opponentScore != 0) {//玩家和老板都到达了终点
				setGameState(GAME_RESULT);
			}
			break;
		case GAME_RESULT: {
			// The result screen shows for resultTimer frames, 40 from initRace, or until a key is
			// pressed.
			if (resultTimer > 0) {
				resultTimer--;
				g.setClip(0, 0, 176, 208);
				// Both scores are non-zero here, so exactly one branch runs and the higher score
				// wins. For example, player -2 against opponent 3 gives result 0, a loss.
				if (playerScore < opponentScore) {
					GameData.result = 0;
				} else if (playerScore == opponentScore && playerScore != 0) {
					GameData.result = 1;
				} else if (playerScore > opponentScore) {
					GameData.result = 2;
				} 
				// A loss while playerData[bossIndex + 2] is 1 shows the boss portrait with text 2
				// instead of the result image.
				if (GameData.playerData[bossIndex + 2] == 1 && GameData.result == 0) {
					loadPortraits();
					switch (bossIndex) {
					case 0:
						g.drawImage(bossImage, 12, 208 - bossImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
						break;
					case 1:
						g.drawImage(bossImage, 0, 208 - bossImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
						break;
					case 2:
						g.drawImage(bossImage, 0, 0,Graphics.TOP|Graphics.LEFT);
						break;
					}
					g.setColor(0xffffff);
					g.fillRect(8, 170, 160, 32);
					g.setColor(0x666666);
					g.drawRect(8, 170, 160, 32);
					g.setColor(0);
					String[] lines = GameData.wrap(GameData.itemText(bossIndex, 2), 9);
					for (byte i = 0; i < lines.length; i++) {
						g.drawString(lines[i], 16, 170 + 14 * i, Graphics.TOP|Graphics.LEFT);
					}
				} else if (GameData.result == 2 && GameData.playerData[bossIndex + 3] == 0) {
					loadPortraits();
					switch (bossIndex) {
					case 0:
						g.drawImage(bossImage, 12, 208 - bossImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
						break;
					case 1:
						g.drawImage(bossImage, 0, 208 - bossImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
						break;
					case 2:
						g.drawImage(bossImage, 0, 0,Graphics.TOP|Graphics.LEFT);
						break;
					}
					g.setColor(0xffffff);
					g.fillRect(8, 170, 160, 32);
					g.setColor(0x666666);
					g.drawRect(8, 170, 160, 32);
					g.setColor(0);
					String[] lines = GameData.wrap(GameData.itemText(bossIndex, 3), 9);
					for (byte i = 0; i < lines.length; i++) {
						g.drawString(lines[i], 16, 170 + 14 * i, Graphics.TOP|Graphics.LEFT);
					}
				} else {
					g.drawImage(results[GameData.result], 88, 104, Graphics.TOP|Graphics.HCENTER);
					switch (GameData.result) {
						case 0:
							GameData.drawText(g, "哎！输了2000元", 88, 158, 0xffffff, 0, 33);
							if (bossIndex > 0) {
								GameData.drawText(g, "换辆好车再来吧", 88, 178, 0xffffff, 0, 33);
							}
							break;
						case 1:
							break;
						case 2:
							GameData.drawText(g, "耶！赢了5000元", 88, 158, 0xffffff, 0XFF0000, 33);
							break;
					}
					
				}
				
			}
			if (resultTimer == 0 || pressedKeys != 0) {
				switch (GameData.result) {
				case 0:
					// After a player crash, a value under 10 in playerData[1] leads to the lose
					// screen with failTimer reset to 40. Otherwise the boss is marked as 2, the
					// game is saved, and bossIndex becomes 3 before boss select.
					if (newGame) {
						if (GameData.playerData[1] < 10) {
							failTimer = 40;
							setState((byte) 14);
						} else {
							GameData.playerData[2 + bossIndex] = 2;
							savePlayer();
							bossIndex = 3;
							setState(STATE_BOSS_SELECT);
						}
					} else {
						// A plain loss takes 2 from playerData[1], stopping at 0: 7 becomes 5 and
						// 1 becomes 0.
						if (GameData.playerData[1] >= 2)
							GameData.playerData[1] -= 2;
						else
							GameData.playerData[1] = 0;
						GameData.playerData[2 + bossIndex] = 2;
						savePlayer();
						setState(STATE_BOSS_SELECT);
					}
					break;
				case 1:
					if (newGame) {
						if (GameData.playerData[1] < 10) {
							failTimer = 40;
							setState((byte) 14);
						} else {
							GameData.playerData[2 + bossIndex] = 2;
							savePlayer();
							bossIndex = 3;
							setState(STATE_BOSS_SELECT);
						}
					} else {
						GameData.playerData[2 + bossIndex] = 2;
						savePlayer();
						setState(STATE_BOSS_SELECT);
					}
					break;
				case 2:// 赢了
					// A win sets the next boss's flag the first time only; for bossIndex 2 that
					// flag is set to -1 instead of 1.
					switch (bossIndex) {
					case 0:
						if (GameData.playerData[3] == 0)
							GameData.playerData[3] = 1;
						break;
					case 1:
						if (GameData.playerData[4] == 0)
							GameData.playerData[4] = 1;
						break;
					case 2:
						if (GameData.playerData[5] == 0)
							GameData.playerData[5] = -1;
						break;
					}
					// Wins add 5 and cap at 99, so 97 becomes 102 and then 99, which stays within
					// byte range.
					GameData.playerData[1] += 5;
					if (GameData.playerData[1] >= 99)
						GameData.playerData[1] = 99;
					GameData.playerData[2 + bossIndex] = 2;
					savePlayer();
					releasePortraits();
					setState(STATE_BOSS_SELECT);
					break;
				}
			} else {
				// While the timer runs and no key is pressed, the result screen stays for another
				// frame.
				break;
			}
		}
			break;
		default:
			break;
		}
		
		// Keys are cleared after every race frame that was not taken over by a soft key.
		clearKeys();
		
	}// end method:drawPlaying

	/**********************************************************************************************
	 * 起步灯
	 * 
	 * @param g
	 **********************************************************************************************/
	private void drawCountdown(Graphics g) {
		// The clip is limited to the strip at y 92 to 104 where the lights sit.
		g.setClip(0, 92, 176, 12);
		switch (gameState) {
		case GAME_COUNTDOWN:
			// 27 frames are split into three 9-frame bands for red, yellow and green, and each
			// band steps through 3 sprite frames every 3 frames. At countdown 13 the yellow light
			// shows frame (13 - 9) / 3 = 1.
			switch (countdown / 9) {
			case 0:
				lights[0].drawFrame(countdown / 3, g, 76, 104);// 三个红帧
				lights[1].drawFrame(0, g, 88, 104);
				lights[2].drawFrame(0, g, 100, 104);
				break;
			case 1:
				lights[0].drawFrame(0, g, 76, 104);
				lights[1].drawFrame((countdown - 9) / 3, g, 88, 104);// 三个黄帧
				lights[2].drawFrame(0, g, 100, 104);
				break;
			case 2:
				lights[0].drawFrame(0, g, 76, 104);
				lights[1].drawFrame(0, g, 88, 104);
				lights[2].drawFrame((countdown - 18) / 3, g, 100, 104);// 三个绿帧
				break;
			}
			countdown++;
			if (countdown >= 27)
				setGameState(GAME_RUNNING);

			break;
		}
	}// end method:drawCountdown

	/**********************************************************************************************
	 * 比赛前的剧情对话，对话结束后开始读取比赛
	 **********************************************************************************************/
	private void drawRaceIntro(Graphics g) {
		// Advances the dialog. A script entry of 9 ends it and moves to loading.
		if (consumeKey(KEY_FIRE)) {
			// listPage is advanced before the lookup. The script value chooses the portrait below,
			// and the value 9 ends the dialog.
			if (GameData.storyScript[bossIndex][++listPage] == 9) {
				listItems = null;
				dialogDone = true;
			} else {
				listItems = GameData.wrap(GameData.itemText(bossIndex, listPage), 9);
			}
			
			if (dialogDone) {
				// Intro images are released before the race starts loading.
				releasePortraits();
				releaseBossSelect();
				setState(STATE_LOAD_RACE);
				return;
			}
		}
		g.drawImage(selectBack, 0, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(shopImage, menuPositions[3][0] - 4, menuPositions[3][1] + 10, Graphics.TOP|Graphics.LEFT);
		// Draws every map marker, plus the shop image at position 3, and the current boss's marker
		// on top.
		for (int i = 0; i < mapSprite.frames; i++) {
			mapSprite.drawFrame(i, g, menuPositions[i][0],menuPositions[i][1] + 10);
		}
		canMapSprite.draw(g, menuPositions[bossIndex][0],menuPositions[bossIndex][1]);
		g.setClip(0, 0, 176, 208);
		switch (GameData.storyScript[bossIndex][listPage]) {
		case 0:
			g.drawImage(playerImage, 12, 208 - playerImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
			break;
		case 1:
			g.drawImage(bossImage, 12, 208 - bossImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
			break;
		case 2:
			g.drawImage(bossImage, 0, 208 - bossImage.getHeight() - 32,Graphics.TOP|Graphics.LEFT);
			break;
		case 3:
			g.drawImage(bossImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			break;
		}
		g.setColor(0xffffff);
		g.fillRect(8, 170, 160, 32);
		g.setColor(0x666666);
		g.drawRect(8, 170, 160, 32);
		g.setColor(0);
		// Expects listItems to have been set before this screen was entered; a finished dialog
		// returns above, before its null list is reached.
		for (byte i = 0; i < listItems.length; i++) {
			g.drawString(listItems[i], 16, 170 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}

	}// end method:drawRaceIntro
}// end class:DragRace
