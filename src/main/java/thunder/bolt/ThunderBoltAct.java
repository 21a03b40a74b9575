/*
 * Runs a vertical scrolling shooter on a Canvas. A background thread calls move() and then
 * repaint() on each tick while the game is running and lives remain. Key callbacks set direction
 * flags and append player shots. move() advances the map, spawns and moves enemies, spawns and
 * moves enemy shots, moves the player, moves player shots and tests their hits, and moves
 * explosion sprites, in that order. Each kind of object lives in a fixed-size array of [x, y] rows
 * whose first N rows are live, with N kept in a matching counter. Removing an object shifts the
 * rows after it down one place. setDestroy ends the thread loop, and setSpeed shortens the tick.
 */
package thunder.bolt;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThunderBoltAct extends Canvas implements Runnable {
    private static final int NUMERIC = 10000;
    /**
     * Base sleep per tick in milliseconds. run subtracts speed * 20, so speed 0 sleeps 160 ms and
     * speed 6 sleeps 40 ms.
     */
    private static final int INTERVAL = 160;
    /**
     * Number of player sprite frames: straight, tilted left and tilted right, indexed by
     * battFrame.
     */
    private static final int MAXBATTLE = 3;
    /**
     * Capacity of ballpos. sendSlug adds only while ballnum < 29, so at most 29 player shots are
     * live.
     */
    private static final int MAXBALLNUM = 30;
    /**
     * Sizes both the enemy arrays and the explosion arrays. copterEnemy and addBomb each stop
     * adding at 15 entries.
     */
    private static final int MAXCOPTERNUM = 16;
    private static final int MAXCOPTERBALLNUM = 16;
    /**
     * Base movement unit. The code multiplies it per object each tick: map 1, enemies 2, enemy
     * shots 3, and the player and its shots 4 pixels.
     */
    private static final int STEP = 1;
    /**
     * With fewer enemies than this on screen, copterEnemy sets threshold to 0, so a new enemy
     * spawns on every tick.
     */
    private static final int MINCOPTER = 2;
    
    /**
     * Score. It gains 10 for each enemy shot down, and 10 for each enemy wiped out by
     * killAllCopter.
     */
    private int killPoint = 0;
    /**
     * Remaining uses of the clear-screen key. Each use costs one, and at 0 the key does nothing.
     */
    private int killAll = 5;
    /**
     * Lives. Each collision with an enemy or an enemy shot costs one. At 0, run stops advancing
     * frames and paint shows the game-over text.
     */
    private int battacount = 5;
    private int speed = 0;
    private int [][] ballpos;
    private int [][] copterpos;
    private int [][] bombpos;
    private int [][] copterballpos;
    /**
     * Horizontal drift per tick for each enemy row: -1, 0 or 1, taken from the sign of a random
     * int.
     */
    private int [] coptercort;
    private int [] copterballcort;
    private int [] bombcort;
    private int ballnum = 0;
    private int copternum = 0;
    private int bombnum = 0;
    private int copterballnum = 0;
    /**
     * Index into battleI, set by battlePlane from the direction held on the last tick.
     */
    private int battFrame = 0;
    private int mapposy2 = 0;
    /**
     * The two map copies start 100 pixels apart, and mapmove moves each back to -100 once it
     * passes the bottom of the screen.
     */
    private int mapposy = -100;
    /**
     * These stay at 100 until init reads the real canvas size. The constructor reads screenw
     * before init runs, so the player starts at x = 50.
     */
    private int screenw = 100;
    private int screenh = 100;
    private int battposx;
    private int battposy;
    /**
     * Scratch value for random draws, shared by copterEnemy and copterSlug and overwritten on each
     * use.
     */
    private int value = 0;
    /**
     * Spawn cutoff, compared against a two-digit value from 0 to 99. copterEnemy and copterSlug
     * each reset it before use, with 90 and 95 respectively.
     */
    private int threshold = 90;
    private Thread thread;
    private Random random;
    private Image mapImage;
    private Image copterI;
    private Image []battleI = new Image[MAXBATTLE];
    private Image battle_slugI;
    private Image copter_slugI;
    private Image bombI;
    private Image bullI;
    private boolean running = true;
    
    /**
     * Set on key press and cleared on release. battlePlane acts on only one per tick, checking up,
     * down, left and right in that order.
     */
    private boolean up = false;
    private boolean down = false;
    private boolean left = false;
    private boolean right = false;
    
    /**
     * Images are loaded and the arrays allocated before the thread starts, because the first run
     * tick already calls move and repaint, which read them.
     */
    public ThunderBoltAct(){
        battposx = screenw / 2;
        battposy = 85;
        importImage();
        init();
        thread = new Thread(this);
        thread.start();
    }
    
    public void run(){
        // The loop ends only after setDestroy clears thread. The check comes after the sleep, so
        // one more pass can run after the call.
        while(thread != null) {
            try {
                // Frames advance only while running is true and lives remain. Pause clears it, and
                // after the last life is lost the final frame is the last one drawn.
                if(isRunning() && battacount > 0) {
                    move();
                    repaint();
                }
                // Sleeps even while paused or after game over, so the thread keeps polling until
                // it is destroyed.
                Thread.sleep(INTERVAL - speed * 20);
            } 
            catch(InterruptedException e) { }
        }
    }
    
    public void setDestroy(){
        thread = null;
    }
    
    public void setRunning(boolean running){
        this.running = running;
    }

    public boolean isRunning(){
        return running;
    }
    
    /**
     * Arrow keys and fire arrive as game actions. The second switch maps the keypad the same way
     * and adds # for clear-all. Shots and clear-all take effect at once, while movement is only
     * recorded in flags for the next tick.
     */
    protected void keyPressed(int keyCode){
        
        switch (getGameAction(keyCode)) {
            case Canvas.FIRE:
                sendSlug(battposx ,battposy);
                break;
                
            case Canvas.UP:
                up = true;
                break;
                
            case Canvas.LEFT:
                left = true;
                break;
                
            case Canvas.RIGHT:
                right = true;
                break;
                
            case Canvas.DOWN:
                down = true;
                break;
        }
        
        switch (keyCode) {
            case Canvas.KEY_POUND:
                // killAllCopter is synchronized like move, so a clear cannot interleave with a
                // tick in progress.
                killAllCopter();
                break;
                
            case Canvas.KEY_NUM5:
                sendSlug(battposx ,battposy);
                break;
                
            case Canvas.KEY_NUM2:
                up = true;
                break;
                
            case Canvas.KEY_NUM4:
                left = true;
                break;
                
            case Canvas.KEY_NUM6:
                right = true;
                break;
                
            case Canvas.KEY_NUM8:
                down = true;
                break;
        }
    }
    
    /**
     * Only the direction flags need clearing, because firing happens on press and has no held
     * state.
     */
    protected void keyReleased(int keyCode){
        
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                up = false;
                break;
                
            case Canvas.LEFT:
                left = false;
                break;
                
            case Canvas.RIGHT:
                right = false;
                break;
                
            case Canvas.DOWN:
                down = false;
                break;
        }
        
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                up = false;
                break;
                
            case Canvas.KEY_NUM4:
                left = false;
                break;
                
            case Canvas.KEY_NUM6:
                right = false;
                break;
                
            case Canvas.KEY_NUM8:
                down = false;
                break;
        }
    }
    
    /**
     * Reads the actual canvas size, which the clamps in battlePlane and the off-screen tests use.
     */
    private void init(){
        screenw = getWidth();
        screenh = getHeight();
        random = new Random();
        ballpos = new int[MAXBALLNUM][2];
        copterpos = new int[MAXCOPTERNUM][2];
        bombpos = new int[MAXCOPTERNUM][2];
        copterballpos = new int[MAXCOPTERBALLNUM][2];
        coptercort = new int[MAXCOPTERNUM];
        copterballcort = new int[MAXCOPTERBALLNUM];
        bombcort = new int[MAXCOPTERNUM];
    }
    
    /**
     * Draws back to front: map, explosions, player shots, enemies, enemy shots, player, life
     * icons, then text.
     */
    public void paint(Graphics graphics){
        // mapposy2 and mapposy are the vertical offsets of two copies of the map image. They scroll
        // down together to fill the background.
        graphics.drawImage(mapImage, 0, mapposy2, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(mapImage, 0, mapposy, Graphics.TOP|Graphics.LEFT);
        
        for(int i = 0; i < bombnum; i++)
            graphics.drawImage(bombI, bombpos[i][0], bombpos[i][1], Graphics.TOP|Graphics.LEFT);
        
        for(int i = 0; i < ballnum; i++)
            graphics.drawImage(battle_slugI, ballpos[i][0], ballpos[i][1], Graphics.TOP|Graphics.LEFT);
        
        for(int i = 0; i < copternum; i++)
            graphics.drawImage(copterI, copterpos[i][0], copterpos[i][1], Graphics.TOP|Graphics.LEFT);
        
        for(int i = 0; i < copterballnum; i++)
            graphics.drawImage(copter_slugI, copterballpos[i][0], copterballpos[i][1], Graphics.TOP|Graphics.LEFT);
        
        graphics.drawImage(battleI[battFrame], battposx ,battposy, Graphics.TOP|Graphics.LEFT);
        
        // Lives are drawn as icons spaced 5 pixels apart from x = 1, so 5 lives sit at x = 1, 6,
        // 11, 16 and 21.
        for(int i = 0; i < battacount; i++)
            graphics.drawImage(bullI, 1 + i * 5, 2, Graphics.TOP|Graphics.LEFT);
        
        graphics.setColor(255, 255, 0);
        
        if (battacount < 1) {
            graphics.drawString("The Game Over!", 5, 40, Graphics.TOP|Graphics.LEFT);
        }
        
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        graphics.drawString(killPoint + "", 80, 0, Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Synchronized with sendSlug and killAllCopter, which key events call on another thread and
     * which change the same counters. Enemies move and are tested against the player before the
     * player moves, and player shots are tested after enemies have moved.
     */
    private synchronized void move(){
        mapmove();
        copterEnemy();
        copterSlug();
        battlePlane();
        battSlug();
        bomb();
    }
    
    /**
     * If any load throws IOException, the exception is ignored, and that image and every image
     * after it stay null.
     */
    private void importImage(){
        try {
            mapImage = Image.createImage("/icons/map_1.png");
            copterI = Image.createImage("/icons/enemy.png");
            battleI[0] = Image.createImage("/icons/bullet_1.png");
            battleI[1] = Image.createImage("/icons/bullet_left_1.png");
            battleI[2] = Image.createImage("/icons/bullet_right_1.png");
            battle_slugI = Image.createImage("/icons/bullet_ball.png");
            copter_slugI = Image.createImage("/icons/enemy_ball.png");
            bombI = Image.createImage("/icons/bomb.png");
            bullI = Image.createImage("/icons/bullet.png");
            
            } catch(IOException e) {
        }
    }
    
    private void mapmove(){
        
        // Both copies scroll 1 pixel per tick and jump back to -100 after passing screenh.
        mapposy2 = mapposy2 + STEP;
        
        if (mapposy2 > screenh)
            mapposy2 = -100;
        
        mapposy = mapposy + STEP;
        
        if (mapposy > screenh)
            mapposy = -100;
    }
    
    /**
     * Moves 4 pixels per tick in one direction and clamps y to [5, screenh - 10] and x to [0,
     * screenw - 10]. For example, at x = 2, one left step gives -2, which the clamp sets to 0.
     */
    private void battlePlane(){
        if (up) {
            battFrame = 0;
            battposy -= STEP * 4;
            
            if (battposy < 5)
                battposy = 5;
            
        } else if (down) {
            battFrame = 0;
            battposy += STEP * 4;
            
            if (battposy > screenh - 10)
                battposy = screenh - 10;
            
        } else if (left) {
            battFrame = 1;
            battposx -= STEP * 4;
            
            if (battposx < 0)
                battposx = 0;
            
        } else if (right) {
            battFrame = 2;
            battposx += STEP * 4;
            
            if (battposx > screenw - 10)
                battposx = screenw - 10;
            
        } else {
            battFrame = 0;
        }
    }
    
    /**
     * Appends at row ballnum, 8 pixels right of and 2 above the position passed in. Presses are
     * dropped while 29 shots are live.
     */
    private synchronized void sendSlug(int x, int y){
        
        if (ballnum < MAXBALLNUM - 1) {
            ballnum++;
            ballpos[ballnum - 1][0] = x + 8;
            ballpos[ballnum - 1][1] = y - 2;
        }
    }
    
    /**
     * Appends an explosion that drifts by cort per tick. It is dropped when 15 are already live.
     */
    private void addBomb(int x, int y, int cort){
        
        if (bombnum < MAXCOPTERNUM - 1) {
            bombnum++;
            bombpos[bombnum - 1][0] = x;
            bombpos[bombnum - 1][1] = y;
            bombcort[bombnum - 1] = cort;
        }
    }
    
    /**
     * Moves every shot up 4 pixels, then removes shots that hit an enemy, then removes shots that
     * left the top edge.
     */
    private void battSlug(){
        
        int count;
        
        for (count = 0; count < ballnum; count++)
            ballpos[count][1] -= STEP * 4;
        
        count = 0;
        
        for (int i = 0; i < ballnum; i++)
            for (int j = 0; j < copternum; j++)
                
                if (ballpos[i][0] < copterpos[j][0] + 10 && ballpos[i][0] > copterpos[j][0] && ballpos[i][1] < copterpos[j][1] + 8 && ballpos[i][1] > copterpos[j][1]) {
                    addBomb(copterpos[j][0], copterpos[j][1], coptercort[j]);
                    // killCopter lowers copternum, so the inner loop's bound shrinks as enemies
                    // are removed.
                    killCopter(j);
                    
                    for (int k = i + 1; k <= ballnum; k++){
                        ballpos[k - 1][0] = ballpos[k][0];
                        ballpos[k - 1][1] = ballpos[k][1];
                    }
                    count++;
                }
                // The hit count is subtracted only after all pairs are checked.
                ballnum -= count;
        count = 0;
        for (int i = 0; i < ballnum; i++) {
            // With STEP = 1, this removes shots at y of 0 or less.
            if (ballpos[i][1] < STEP) {
                for (int k = i + 1; k <= ballnum; k++){
                    ballpos[k - 1][0] = ballpos[k][0];
                    ballpos[k - 1][1] = ballpos[k][1];
                }
                count++;
            }
        }
        ballnum -= count;
    }
    
    /**
     * Adds at most one enemy, then moves all enemies, then removes those that touched the player,
     * then removes those that left the screen.
     */
    private void copterEnemy(){
        
        int count = copternum;
        
        if (count < MINCOPTER)
            threshold = 0;
        else
            threshold = 90;
        
        // Spawns only while fewer than 15 enemies are live.
        if (count < MAXCOPTERNUM - 1) {
            
            value = random.nextInt();
            
            // Turns a random int into 0 to 99 by parsing the third and fourth characters of its
            // decimal text. For example, 1234567 gives "34" and -987654 gives "87". Texts of 4
            // characters or fewer fall back to screenw / 2. With threshold 90, only 90 to 99 pass.
            if ((value + "").length() > 4) {
                value = Integer.parseInt((value + "").substring(2, 4));
                
            } else
                value = screenw / 2;
            
            if (value >= threshold) {
                // A second draw sets the new enemy's drift from its sign and its x from the same
                // digit pick, so x is 0 to 99 whatever the screen width. It enters at y = 0.
                value = random.nextInt();
                
                if (value < 0)
                    coptercort[count] = -1;
                else if (value > 0)
                    coptercort[count] = 1;
                else if (value == 0)
                    coptercort[count] = 0;
                
                if ((value + "").length() > 4)
                    value = Integer.parseInt((value + "").substring(2, 4));
                else
                    value = screenw / 2;
                
                count++;
                copterpos[count - 1][0] = value;
                copterpos[count - 1][1] = STEP - 1;
            }
        }
        copternum = count;
        
        // Each enemy moves by its drift horizontally and 2 pixels down per tick.
        for (int i = 0; i < copternum; i++) {
            copterpos[i][0] += coptercort[i];
            copterpos[i][1] += STEP * 2;
        }
        count = 0;
        
        for (int i = 0; i < copternum; i++) {
            // A collision needs the enemy corner strictly inside a 15 by 13 box at the player's
            // corner. It places an explosion at the player, removes the enemy and costs a life.
            if (copterpos[i][0] < battposx + 15 && copterpos[i][0] > battposx && copterpos[i][1] < battposy + 13 && copterpos[i][1] > battposy) {
                addBomb(battposx, battposy, coptercort[i]);
                
                for (int k = i + 1; k <= copternum; k++){
                    copterpos[k - 1][0] = copterpos[k][0];
                    copterpos[k - 1][1] = copterpos[k][1];
                }
                killBattlePlane();
                count++;
            }
        }
        copternum -= count;
        count = 0;
        
        for (int i = 0; i < copternum; i++) {
            // Leaves once past the right edge, past the bottom, or left of x = -9.
            if (copterpos[i][0] > screenw || copterpos[i][1] > screenh || copterpos[i][0] < STEP - 10) {
                for (int k = i + 1; k <= copternum; k++) {
                    copterpos[k - 1][0] = copterpos[k][0];
                    copterpos[k - 1][1] = copterpos[k][1];
                }
                count++;
            }
        }
        copternum -= count;
    }
    
    /**
     * Each live enemy may fire once per tick. With fewer than 3 enemy shots the threshold is 0, so
     * all fire. Otherwise a digit pick of 95 to 99 is needed, and adding stops at 15 shots.
     */
    private void copterSlug(){
        
        int count = copterballnum;
        
        if (count < 3)
            threshold = 0;
        else
            threshold = 95;
        
        if (count < MAXCOPTERBALLNUM) {
            
            for (int i = 0; i < copternum; i++) {
                value = random.nextInt();
                
                if ((value + "").length() > 4)
                    value = Integer.parseInt((value + "").substring(2, 4));
                else
                    value = screenw / 2;
                
                if (value >= threshold && count < MAXCOPTERBALLNUM - 1) {
                    value = random.nextInt();
                    
                    // The sign of the second draw sets the shot's sideways drift, and the shot
                    // starts 8 pixels right of and 15 below the enemy.
                    if (value < 0)
                        copterballcort[count] = -1;
                    else if (value > 0)
                        copterballcort[count] = 1;
                    else if (value == 0)
                        copterballcort[count] = 0;
                    
                    if ((value + "").length() > 4)
                        value = Integer.parseInt((value + "").substring(3, 4));
                    
                    count++;
                    copterballpos[count - 1][0] = copterpos[i][0] + 8;
                    copterballpos[count - 1][1] = copterpos[i][1] + 15;
                }
            }
        }
        copterballnum = count;
        
        // Enemy shots drift sideways and fall 3 pixels per tick.
        for (int i = 0; i < copterballnum; i++) {
            copterballpos[i][0] += copterballcort[i];
            copterballpos[i][1] += STEP * 3;
        }
        count = 0;
        
        for (int i = 0; i < copterballnum; i++) {
            // A hit needs the shot point strictly inside a 10 by 8 box at the player's corner, and
            // it costs a life.
            if (copterballpos[i][0] < battposx + 10 && copterballpos[i][0] > battposx && copterballpos[i][1] < battposy + 8 && copterballpos[i][1] > battposy) {
                addBomb(battposx, battposy, copterballcort[i]);
                
                for (int k = i + 1; k <= copterballnum; k++){
                    copterballpos[k - 1][0] = copterballpos[k][0];
                    copterballpos[k - 1][1] = copterballpos[k][1];
                }
                killBattlePlane();
                count++;
            }
        }
        copterballnum -= count;
        count = 0;
        
        for (int i = 0; i < copterballnum; i++) {
            // Removed once past the right edge, past the bottom, or left of x = 0.
            if (copterballpos[i][0] > screenw || copterballpos[i][1] > screenh || copterballpos[i][0] < STEP - 1) {
                for (int k = i + 1; k <= copterballnum; k++){
                    copterballpos[k - 1][0] = copterballpos[k][0];
                    copterballpos[k - 1][1] = copterballpos[k][1];
                }
                count++;
            }
        }
        copterballnum -= count;
    }
    
    /**
     * Spends one use, scores 10 per live enemy (4 enemies give +40), zeroes the rows, and empties
     * enemies, enemy shots and explosions by resetting their counters.
     */
    private synchronized void killAllCopter(){
        
        if (killAll > 0) {
            killAll--;
            killPoint += copternum * 10;
            
            for (int i = 0; i < copterballnum; i++) {
                copterballpos[i][0] = 0;
                copterballpos[i][1] = 0;
                copterballcort[i] = 0;
            }
            
            for (int i = 0; i < copternum; i++) {
                copterpos[i][0] = 0;
                copterpos[i][1] = 0;
                coptercort[i] = 0;
            }
            
            for (int i = 0; i < bombnum; i++) {
                bombpos[i][0] = 0;
                bombpos[i][1] = 0;
                bombcort[i] = 0;
            }
            copternum = 0;
            copterballnum = 0;
            bombnum = 0;
        }
    }
    
    /**
     * Explosions drift by their stored cort, fall 2 pixels per tick, and are removed only when
     * they leave the screen.
     */
    private void bomb(){
        
        int count;
        
        for (count = 0; count < bombnum; count++) {
            bombpos[count][0] += bombcort[count];
            bombpos[count][1] += STEP * 2;
        }
        count = 0;

        for (int i = 0; i < bombnum; i++) {
            if (bombpos[i][0] > screenw || bombpos[i][1] > screenh || bombpos[i][0] < STEP - 1) {
                for (int k = i + 1; k <= bombnum; k++){
                    bombpos[k - 1][0] = bombpos[k][0];
                    bombpos[k - 1][1] = bombpos[k][1];
                }
                count++;
            }
        }
        bombnum -= count;
    }
    
    /**
     * Closes the gap at copterIndex by shifting later rows down, adds 10 to the score and drops
     * the count by one.
     */
    private void killCopter(int copterIndex){
        
        for (int k = copterIndex + 1; k <= copternum; k++){
            copterpos[k - 1][0] = copterpos[k][0];
            copterpos[k - 1][1] = copterpos[k][1];
        }
        killPoint += 10;
        copternum--;
    }
    
    /**
     * While lives remain, the player reappears at (screenw / 2 - 5, 85). On the last life the
     * position is left unchanged.
     */
    private void killBattlePlane(){
        battacount--;
        
        if (battacount > 0) {
            battposx = screenw / 2 - 5;
            battposy = 85;
        }
    }
    
    public int getKillPoint() {
        return killPoint;
    }
    
    public int getSpeed() {
        return speed;
    }
    
    /**
     * Takes effect from the next sleep in run.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
