/*
 * Serves as the MIDlet entry point. It shows a menu List whose selected index opens the game
 * canvas, the high-score canvas, the speed form, the help alert or the about alert. commandAction
 * handles the commands from the menu, game, score and speed screens. One game canvas is created on
 * demand and reused until the player quits. On quit, its score goes to
 * thunderDB.compareRecordStore, and the high-score canvas appears when that call returns true. The
 * gauge value is stored in speed and passed to a game only when that game is created.
 */
package thunder.bolt;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class thunderBolt extends MIDlet implements CommandListener, ItemStateListener{
    private Display display;
    private Command cmdOption;
    private Command cmdOk;
    private Command cmdBack;
    private Command cmdExit;
    private Command quitCmd;
    private Command pauseCmd;
    private Form maxLeveForm;
    private Gauge gauge;
    private List list;
    private int leveList = 0;
    /**
     * Shared between the speed gauge and the game. getCanvas passes it to the game only when it
     * creates a new one.
     */
    public int speed = 0;
    private ThunderBoltAct tbact;
    private thunderDB tdb;
    /**
     * Menu labels. Their positions are the indices commandAction tests: 0 for the game, 1 for high
     * score, 2 for speed, 3 for help and 4 for about.
     */
    private String[] imageNames = {
        "开始游戏", "最高分", "游戏速度", "游戏说明", "关于"
        };
    
    public thunderBolt(){
        // 取得当前应用程序的显示对象
        display = Display.getDisplay(this);
        //定义一些内定的按钮事件。
        cmdOption = new Command("操作", Command.SCREEN, 1);
        cmdOk = new Command("确定", Command.OK, 2);
        cmdBack = new Command("返回", Command.SCREEN, 1);
        cmdExit = new Command("退出", Command.EXIT, 1);
        setupImageList();
        tdb = new thunderDB();
    }
    
    /**
     * Builds the menu once. As an IMPLICIT list, choosing an item sends List.SELECT_COMMAND to
     * commandAction.
     */
    private void setupImageList(){
        if (list == null) {
            list = new List("雷电游戏", List.IMPLICIT);
            list.addCommand(cmdExit);
            list.addCommand(cmdOption);
            list.setCommandListener(this);
            
            for (int i=0; i < imageNames.length; i++) {
                list.append(imageNames[i], null);
            }
        }
    }
    
    public void startApp(){
        display.setCurrent(list);
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional){}
    
    public void commandAction(Command c, Displayable d){
         
        if (c == List.SELECT_COMMAND) {
            leveList = list.getSelectedIndex();
            //显示关于窗口
            if (leveList == 4)
                display.setCurrent(genAbout());
            
            //显示游戏说明
            if (leveList == 3)
                display.setCurrent(getHelpAlert());
            
            //显示游戏速度
            if (leveList == 2)
                display.setCurrent(getSpeed());
            
            //显示最高分画面
            if (leveList == 1)
                display.setCurrent(genMaxLeve());
            
            //初始化游戏画面
            if (leveList == 0)
                display.setCurrent(getCanvas());
        }
        // The option command maps the selected index exactly as a direct selection does.
        if (c == cmdOption) {
            leveList = list.getSelectedIndex();
            if (leveList == 4)
                display.setCurrent(genAbout());
            
            if (leveList == 3)
                display.setCurrent(getHelpAlert());
            
            if (leveList == 2)
                display.setCurrent(getSpeed());
            
            if (leveList == 1)
                display.setCurrent(genMaxLeve());
            
            if (leveList == 0)
                display.setCurrent(getCanvas());
        }
        
        if (c == cmdBack) {
            display.setCurrent(list);
        }
        
        if (c == cmdExit) {
            destroyApp(false);
            notifyDestroyed();
        }
        
        // The score is checked before the game thread is stopped. Clearing tbact makes the next
        // start build a fresh game with the current speed.
        if (c == quitCmd) {
            if (tbact != null) {
                if(tdb.compareRecordStore(tbact.getKillPoint()))
                    display.setCurrent(genMaxLeve());
                else
                    display.setCurrent(list);
                tbact.setDestroy();
                tbact = null;
            }
        }
        
        if (c == pauseCmd) {
            if(tbact != null){
                // This toggles between paused and running.
                if(tbact.isRunning()){
                    tbact.setRunning(false);
                } else {
                    tbact.setRunning(true);
                }
            }
        }
    }
    
    private Alert genAbout(){
        Alert al =  new Alert("关于游戏");
        al.setString("2002 - 2004\nEmail: ");
        al.setTimeout(Alert.FOREVER);
        return al;
    }
    
    /**
     * Builds a new canvas on each call, so it shows whatever getRecordStoreData returns at that
     * moment.
     */
    private Canvas genMaxLeve() {
        maxLeveCanvas ml = new maxLeveCanvas(tdb.getRecordStoreData());
        ml.addCommand( cmdOk);
        ml.addCommand( cmdBack);
        ml.setCommandListener(this);
        return ml;
    }
    
    /**
     * Returns the existing game if there is one, so returning from the menu resumes it. Its
     * commands and listener are attached only at creation.
     */
    private Canvas getCanvas(){
        if(tbact == null){
            tbact = new ThunderBoltAct();
            tbact.setSpeed(speed);
            quitCmd = new Command("退出", Command.EXIT, 2);
            pauseCmd = new Command("暂停", Command.EXIT, 1);
            tbact.addCommand(pauseCmd);
            tbact.addCommand(quitCmd);
            tbact.setCommandListener(this);
        }
        return tbact;
    }
    
    private Alert getHelpAlert(){
        Alert alert = new Alert("游戏说明");
        alert.setString(" 此游戏是彩屏空战游戏，可用方向键控制我机的移动，也可以用 "+
        "2键(向上), 4键(向左), 6键(向右), 8键(向下), 5键(发射) 控制，"+
                "按(#)键可以清除所有敌机");
        alert.setTimeout(Alert.FOREVER);
        return alert;
    }

    /**
     * Reads the running game's speed first, so the gauge, which ranges from 0 to 6, starts at the
     * value in use.
     */
    private Form getSpeed(){
        if (tbact != null)
            speed = tbact.getSpeed();
             
        Form form = new Form("游戏速度");
        gauge = new Gauge("速度值:", true, 6,speed);
        gauge.setValue(speed);
        form.append(gauge);
        form.addCommand(cmdBack);
        form.setCommandListener(this);
        form.setItemStateListener(this);
        return form;
    }
    
    /**
     * The speed gauge is the only item with this listener. Changes while a game exists do not
     * reach it, because setSpeed is called only when getCanvas creates a game.
     */
    public void itemStateChanged(Item item){
        Gauge gauge = (Gauge) item;
        this.gauge.setValue(gauge.getValue());
        speed = this.gauge.getValue();
    }
    
    //内部类 画最高分记录
    static class maxLeveCanvas extends Canvas{
        private String iMax = "0";
        private Image maxImage;
        
        /**
         * Shows the record text as given. If max.png fails to load, the exception is ignored and
         * maxImage stays null.
         */
        public maxLeveCanvas(String record) {
            iMax = record; 
            try{
                maxImage = Image.createImage("/icons/max.png");
                } catch (Exception ex) {}
        }
        
        /**
         * Paints at fixed pixel positions within a 100 by 100 area, whatever the actual screen
         * size.
         */
        public void paint(Graphics g){
            
            g.setColor(145, 213, 175);
            g.fillRect(0, 0, 100, 100);
            
            g.setColor(0,47,94);
            g.drawString("最高分数", 1, 0, Graphics.LEFT|Graphics.TOP);
            g.setColor(0, 0, 64);
            g.drawLine(0, 15, 100, 15);
            g.drawLine(0, 16, 100, 16);
            
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE));
            g.drawImage(maxImage, 5, 40, Graphics.TOP|Graphics.LEFT);
            g.drawString(iMax + " 分", 50, 40, Graphics.LEFT|Graphics.TOP);            
        }
    }
}
