import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

/*************************************************************************
 
 Proc_Servo_Ctrl_05
 
 Use a PC to serially control servo motors with an on-screen
 X-slider and pushbuttons. Can also output repetitive position
 values (square, triangle, sine, swing or quiver).
 
 The control pad has on-screen pushbuttons that send commands 
 over a serial link to a connected controller which drives the servos.
  
 Quiver:
 The quiver toggles the servo position slightly above and below
 the current value. It can be turned on and off by clicking on
 its button.
 
 Received lines are terminated with a LineFeed.
 
 Serial commands sent:
 SLaaaa. (Set Lower Limit value)
 SUaaaa. (Set Upper Limit value)
 SMaaaa. (Set servo value)
 SAaaa.  (Set servo angle)
 SPn.    (Select servo pin)
 SD.     (Deselect servo pin)
 !       (Reset)
 ~       (Ping)
 
 *************************************************************************/

public class Proc_Servo_Ctrl_05 extends PApplet {

    PImage img;

    Serial usbPort;  // Serial port

    int angleMode;
    int comFlag = 0;
    int comListLength = 0;
    String comName = "";
    int comPnt = 0;
    int ctrlMode;
    int cycles;

    String data = "";	// Data received from the usbPort

    int drawFlag = 1;
    float zF;
    int index = 0;
    int interval = 10;
    int JoyX0 = 170; // X-slider lower limit
    int JoyX1 = 630; // X-slider upper limit
    int JoyXval; // current value of the X-slider
    int keyDwn = 0;
    int LF = 10; // Linefeed in ASCII
    int mDown;
    int mON; // mouse coordinate display ON when > 0
    int mTO;
    int mX;
    int mY;
    String msgCh;
    String msgCOM = "None"; // message string for communication channel  (COM port)
    String msgRx = ""; // current received message
    String msgTx = ""; // current transmitted message

    int nextMillis = 0;
    int period; // Waveform period (in loop counts)
    int phase;  // phase of waveform (negative going=1, positive going=0)
    int pingON = 1;
    int qPhase; // quiver phase (higher value=1, lower value=0)
    int quiverFlag; // quiver flag counts down between movements
    int qVal; // quiver amount ( (servoVUL - servoVLL)/45 )
    int servoMin; // minimum servo value (e.g. 400)
    int servoMax; // maximum servo value (e.g. 2600)
    int servoMMD; // difference between max and min
    int servoPin;
    int servoLast = 0; // Previous value sent to the servo
    int servoSwp; // sweep servo value
    int servoVal; // Current value sent (between servoVUL and servoVLL)
    int servoVLL; // value of the serial servo Lower Limit value
    int servoVUL; // value of the serial servo Upper Limit value
    int sliderDwn; // 1 when the X-slider mouse button is pressed
    int TB = 0;

    int TG = 0;
    int tick = 0;
    int timeCnt;
    int TMC; // timing counter
    int TR = 0;
    int upDwnFlg = 0;
	
	/******** setup() function runs once  ********************************/

    public void setup()
            {
        mON = 0;
        resetFlags();
        loadScrn(0);
        getCOMPort();
        delay(100);
        centreJoyX(); // update screen immediately
        println("Ready!");
    } // end setup

    public void draw() {
        TMC--;
        // Waveform and quiver steps run on every second frame. Frames are at least interval (10
        // ms) apart, so one step takes at least 20 ms.
        if (TMC < 1){
            TMC = 2;
                switch (ctrlMode) {  // Running modes
                case 0:  // Quiver timer
                    if(quiverFlag > 0) doQuiver();
                    else
                    {
                        // A negative flag from setQuiver ends quiver here and sends the centre
                        // value. Quiver runs only in mode 0, and setMode does not clear
                        // quiverFlag, so returning to mode 0 resumes it.
                        if(quiverFlag < 0) setQuiverOFF();
                    }
                    break;
                case 1: // Square wave
                    doSquare();
                    break;
                case 2: // Triangle wave
                    doTriangle();
                    break;
                case 3: // Sin wave
                    doSine();
                    break;
                case 4: // Swing
                    doSwing();
                    break;
                    
                default:
                    break;
            }
        }

        if (mDown > 0){
            mTO--;
            if (mTO < 1){ // repeat a button/mouse event
                mouseRepeat();
                // Held buttons repeat every 4 frames after the initial 30-frame wait set in
                // mousePressed.
                mTO = 4; // 4 counts / dT(draw) 
            }
        }

        if (mON > 0){ drawMouseXY();} // Show mouse coordinates
        
        // The screen is rebuilt only when drawFlag is set, so any change meant to be shown must
        // set it. background(img) needs the image to be the same size as the 800x408 window.
        if (drawFlag > 0)
        {
            //	displays the pushbuttons for the ranged servo
            background(img); // Background image refresh
            drawChMsg();
            drawServoVal();
            drawLamps();    
            drawLLMsg();
            drawULMsg();
            drawJoyX();
            drawCOMMsg();
            drawRxMsg();
            drawTxMsg();
            drawPeriod();
            drawCycles();
            drawFlag = 0;
        } //end update
        // Holds frames at least interval milliseconds apart. nextMillis is set after the wait, so
        // the spacing is measured from the end of it.
        while (millis() < nextMillis){} // Delay by busy waiting if needs be
        nextMillis = millis() + interval;
        if (pingON > 0){
            tick--;
            if(tick < 1){
                // A ping goes out every 50 frames while ping is on.
                tick = 50;
                usbPortWrite("~");
            }
        }
    } // end draw
    
    /********** Input functions ***************************************/

    public void keyPressed()  // Key pressed
            {
        keyDwn = 1; // no repeat
    }

    public void keyReleased()  // Key released
            {
        keyDwn = 0;
    }

    public void mouseDragged(){
        mX = mouseX;
        mY = mouseY;
        if (sliderDwn > 0) {
            // Drags are accepted over 150..650, but readXSlider clamps to 170..630.
            if (mX >= 150) if (mX <= 650) readXSlider(); // Slider GUI
        }
    }

    public void mouseMoved()
            {
        mX = mouseX;
        mY = mouseY;
    }

    public void mousePressed(){
        mDown = 1; // repeat flag
        mTO = 30; // button activation time out value
        // The 26x26 top-left corner toggles the coordinate display.
        if ((mX < 26) && (mY < 26)) toggleMouseON();

        // mX and mY come from the last move or drag event, not from mouseX.
        if ((mX > 198) && (mX < 552) )
        {
            if ((mY > 63) && (mY < 144)) sendPin();
        }
        if ((mX > 575) && (mX < 664) ) // mode switch
        {
            if ((mY > 63) && (mY < 104)) setAngleMode(0);
            if ((mY > 103) && (mY < 144)) setAngleMode(1);
        }
        if ((mX > 672) && (mX < 760) ) // ping control
        {
            if ((mY > 103) && (mY < 144)) togglePing();
        }

        if (mX >= 136) {if (mX < 155) {if ((mY >= 162) && (mY <= 196)) // slider button down
                            decXSlider();
            }
            if (mX > 645) {if (mX <= 663) {if ((mY >= 162) && (mY <= 196))
                                incXSlider();
                }
            }
            if (mX >= 155) {if (mX <= 645) {if ((mY >= 162) && (mY <= 196)) // slider X-axis
                                {
                            sliderDwn = 1;
                            readXSlider();
                        }
                }
            }
        }
        if ((mY > 163) && (mY < 195))
        {
            if ((mX > 34) && (mX < 52)) setLLValDwn();
            if ((mX > 112) && (mX < 129)) setLLValUp();
            if ((mX > 669) && (mX < 686)) setULValDwn();
            if ((mX > 749) && (mX < 764)) setULValUp();
        }
        if ((mY > 167) && (mY <= 190))
        {
            if ((mX >= 53) && (mX <= 112)) setLL();
            if ((mX >= 686) && (mX <= 746)) setUL();
        }
        if ((mX > 34) && (mX < 115)) if ((mY > 62) && (mY < 144)) sendRESET();
        if ((mX > 384) && (mX < 415)) if ((mY > 198) && (mY < 222)) centreServo();
        if ((mX > 88) && (mX < 176)) if ((mY > 231) && (mY < 256)) getCOMPort();

        if ((mY > 277) && (mY < 375) ) // mode switch
        {
            if ((mX > 34) && (mX < 133)) setMode(0);
            if ((mX > 135) && (mX < 233)) setQuiver();
            if ((mX > 235) && (mX < 334)) setMode(1);
            if ((mX > 336) && (mX < 435)) setMode(2);
            if ((mX > 437) && (mX < 536)) setMode(3);
            if ((mX > 537) && (mX < 636)) setMode(4);
        }
        if ((mY > 295) && (mY < 328) ) // period control
        {
            if ((mX > 669) && (mX < 686)) decPeriod();
            if ((mX > 685) && (mX < 748)) 
            {
                // Clicking the period display restores 20, while setMode uses 60.
                period = 20;
                drawFlag = 1;
            }
            if ((mX > 747) && (mX < 764)) incPeriod();
        }
        if ((mX > 669) && (mX < 764)) // cycle counter reset
        {
            if ((mY > 333) && (mY < 359)) 
            {
                cycles = 0;
                drawFlag = 1;
            }
        }
    }

    public void mouseReleased() // End Mouse Button
            {
        mX = mouseX;
        mY = mouseY;
        mDown = 0;
        sliderDwn = 0; // mouse no longer down
    }

    public void mouseRepeat() // Repeat Mouse Button
            {
        mX = mouseX;
        mY = mouseY;
        // While the slider is being dragged, the arrow and limit buttons do not repeat.
        if (sliderDwn < 1){ // slider is not dragged

            if (mX >= 136) {if (mX < 155) {if ((mY >= 162) && (mY <= 196)) 
                                decXSlider();
                        }
                }
            if (mX > 645) {if (mX <= 663) {if ((mY >= 162) && (mY <= 196))
                                incXSlider();
                    }
                }
            if ((mY > 163) && (mY < 195))
                {
                if ((mX > 34) && (mX < 52)) setLLValDwn();
                if ((mX > 112) && (mX < 129)) setLLValUp();
                if ((mX > 669) && (mX < 686)) setULValDwn();
                if ((mX > 749) && (mX < 764)) setULValUp();
            }
        }
        if ((mY > 295) && (mY < 328) ) // period control
            {
            if ((mX > 669) && (mX < 686)) decPeriod();
            if ((mX > 747) && (mX < 764)) incPeriod();
        }
    }
    
    /*********** Serial functions *************************************/

    public void serialEvent(Serial usbPort)
            {
        data = usbPort.readStringUntil(LF);
        // trim drops the trailing LF returned by readStringUntil.
        msgRx = trim(data);
        data = ""; //flush the message input
        println(msgRx);
        drawFlag = 1; // allow draw to execute
    }

    /******** Functions **************************************************/

    public void calcQV(){ // Calculate quiver value
        // With limits 400..2600 this gives 2200/45 = 48. resetFlags sets 100 instead, until a
        // limit change or a quiver start recalculates it.
        qVal = (servoVUL - servoVLL)/45;
    }

    public void centreJoyX(){ // Centre X-slider
        servoVal = servoVLL + ((servoVUL - servoVLL)/2);
        setXSlider();
        drawFlag = 1;
    }

    public void centreServo(){
        centreJoyX();
        servoLast = servoVal;
        sendAngle();
    }

    public void decPeriod()
            {
        // This button never takes the period below 10, and incPeriod has no upper cap.
        if (period > 10)
        {
            period--;
            drawFlag = 1;
        }
    }

    public void decXSlider(){ // Decrease X-slider
        if (servoVal > servoVLL)
        {
            servoLast = servoVal;
            if (angleMode > 0) servoVal--;
            else { // calculate inc/dec angle values the slow way
                zF = servoVal;
                // Converts the raw value to degrees on a fixed scale of 1000 units per 180
                // degrees, starting at 1000. It then steps down one degree and converts back with
                // truncation. For example, 1500 gives 90.27, then 89.27, then 1000 + 495 = 1495.
                zF = (0.27f + (((zF - 1000)*180)/1000));
                zF -= 1; // dec by 1
                servoVal = 1000 + (int)(zF*1000/180);
                servoVal = max(servoVal,servoVLL);
            }
            setXSlider();
            sendAngle();
        }
    }

    public void doQuiver()
    {
        quiverFlag--;
        if (quiverFlag < 1)
        {
            // After the first move the position flips every 5 ticks. setQuiver starts the flag at
            // 1, so the first flip happens on the next tick.
            quiverFlag = 5;    
            if (qPhase < 1)
            {
                qPhase = 1; // change state
                // The offsets apply only to what is sent. servoVal keeps the centre value, so it
                // can be restored when quiver stops.
                msgTx = "SM" + str(servoVal + qVal) + ".";
            }else
            {
                qPhase = 0;
                msgTx = "SM" + str(servoVal - qVal) + ".";
            }
            usbPortWrite(msgTx);
            drawFlag = 1;
        }
    }

    public void doSine()
    {
        float zHA = (servoVUL-servoVLL)/2.0f;
        float zMP = zHA + servoVLL;
        timeCnt--;
        if (timeCnt < 1)
        {
            // setMode does not reset timeCnt, so a new wave continues the countdown left by the
            // previous one.
            timeCnt = period;
            if (phase < 1)
            {
                phase = 1; // change state
            }
            else
            {
                phase = 0;
                // cycles counts once per full cycle, when phase returns to 0.
                cycles++;
            }
        }
        if (phase < 1)
        {
            // Phase 0 traces the half sine above the midpoint as timeCnt runs from period down to
            // 1, and phase 1 traces the half below, so one cycle takes 2*period steps. For
            // example, period 60 at timeCnt 30 gives zMP + zHA, which is 2600 with the default
            // limits.
            zF = zMP + zHA*sin((period - timeCnt)*3.14f/period);
        }
        else
        {
            zF = zMP - zHA*sin((timeCnt*3.14f)/period);
        }
        servoVal = (int)zF;
        setXSlider();
        sendAngle();
        drawFlag = 1;
    }

    public void doSquare()
    {
        timeCnt--;
        if (timeCnt < 1)
        {
            timeCnt = period;
            if (phase < 1)
            {
                phase = 1;
                servoVal = servoVUL;
            }
            else
            {
                phase = 0;
                servoVal = servoVLL;
                cycles++;
            }
            setXSlider();
            sendAngle();
            drawFlag = 1;
        }
    }

    public void doSwing()
    {
        timeCnt--;
        // With period 60 the servo sits at an extreme for counts 60..31 and at the centre for
        // 30..1.
        if (timeCnt == period/2) // centre the servo at half the period
        {
            servoVal = servoVLL + (servoVUL - servoVLL)/2;
            setXSlider();
            sendAngle();
            drawFlag = 1;
        }
        if (timeCnt < 1)
        {
            timeCnt = period;
            if (phase < 1)
            {
                phase = 1;
                servoVal = servoVUL;
            }
            else
            {
                phase = 0;
                servoVal = servoVLL;
                cycles++;
            }
            setXSlider();
            sendAngle();
            drawFlag = 1;
        }
    }

    public void doTriangle()
    {
        timeCnt--;
        if (timeCnt < 1)
        {
            timeCnt = period;
            if (phase < 1) // Gen waveform states
            {
                phase = 1; // change state
            }
            else
            {
                phase = 0;
                cycles++;
            }
        }
        // This is the rising half. For example, period 60 at timeCnt 30 with limits 400..2600
        // gives 2200*30/60 + 400 = 1500.
        if (phase < 1) servoVal = (servoVUL - servoVLL)*(period - timeCnt)/period + servoVLL;
        else
        {
            servoVal = (servoVUL - servoVLL)*timeCnt/period + servoVLL; // down
        }
        setXSlider();
        sendAngle();
        drawFlag = 1;
    }

    public void drawChMsg()
    {
        if (servoPin < 0) TR = 255;
        drawTxtField("    ", 462, 34);
        drawTxtField(msgCh,462,34);
        TR = 0;
    }

    // Show the COM port name
    public void drawCOMMsg()
    {
        if (comFlag < 1) TR = 255;
        drawTxtField(msgCOM,95,237);
        TR = 0;
    }

    public void drawCycles()
    {
        if (ctrlMode < 1) TR = 255;
        drawTxtField("              ",676, 339);
        drawTxtField(str(cycles),676, 339);
        TR = 0;
    }

    public void drawPeriod()
    {
        if (ctrlMode < 1) TR = 255;
        drawTxtField(str(period),695, 305);
        TR = 0;
    }

    public void drawJoyX(){
        int zXw = 20; // half width of the X-slider
        stroke(0,0,0);
        strokeWeight(2);
        fill(255,255,255);
        rect((JoyXval - zXw),159,(zXw + zXw),40);
    }

    public void drawLamps()
    {
        fill(20,210,0);
        stroke(0,0,0);
        strokeWeight(1);
        if (angleMode < 1) rect(649,69,9,29);
        else rect(649,109,9,29);
        if (pingON > 0) rect(745,109,9,29);
        fill(255, 50, 0); // red
        switch(ctrlMode){
            case 0:
                ellipse(116,296,21,21);
                if(quiverFlag > 0)
                    {
                    if(qPhase > 0) 
                    {
                        fill(0, 100, 255); // blue
                        ellipse(216,296,21,21);
                    }
                }
                break;   
            case 1:
                ellipse(317,296,21,21);
                break;
            case 2:
                ellipse(418,296,21,21);
                break;
            case 3:
                ellipse(518,296,21,21);
                break;
            case 4:
                ellipse(619,296,21,21);
                break;
        }
    } //end drawLamps()
    
    public void drawLLMsg() {
        if (angleMode < 1) TR = 255;
        drawTxtField("    ",66,172);
        if (angleMode > 0){
            drawTxtField(str(servoVLL),66,172);
            TR = 0;
        }
        else {
            // The numerator is always zero, so in angle mode the lower limit always shows 0.
            drawTxtField(str(180*(servoVLL - servoVLL)/max(1,servoVUL - servoVLL)),66,172);
            TR = 0;
        }
        TR = 0;
    }

    public void drawMouseXY()
    {
        mX = mouseX;
        mY = mouseY;
        fill(200,200,200);
        rect(10,8,50,30);
        fill(0,0,0);
        text("X="+mX,12,20);
        text("Y="+mY,12,34);
    }

    public void drawRxMsg(){
        drawTxtField("                                                       ",246, 237);
        drawTxtField(msgRx,246, 237);
    }

    public void drawServoVal()
    {
        drawTxtField("         ", 561, 34);
        if (angleMode > 0) drawTxtField(str(servoVal), 561, 34);
        else {
            // The displayed angle maps the limits onto 0..180. For example, 1500 with limits
            // 400..2600 shows 180*1100/2200 = 90. max(1, ...) avoids dividing by zero when the
            // limits are equal.
            drawTxtField(str(180*(servoVal - servoVLL)/max(1,servoVUL - servoVLL)), 561, 34);
        }
    }

    public void drawTxMsg(){
        drawTxtField("                                                      ",540, 237);
        drawTxtField(msgTx,540, 237);
    }

    public void drawTxtField(String zM, int zX, int zY){ // light grey
        stroke(242,242,242);
        fill(242,242,242);
        // The box is 8 pixels wider than the text, leaving 4 on each side. Callers draw a blank
        // string first to erase longer previous text.
        rect(zX,zY,4+4+textWidth(zM),14);
        // Callers set TR to 255 to show a field in red and reset it to 0 afterwards.
        fill(TR,TG,TB); // text colour
        text(zM, zX+4, zY+12);
    }

    public void drawULMsg(){
        if (angleMode < 1) TR = 255;
        drawTxtField("    ",701,172);
        if (angleMode > 0){
            drawTxtField(str(servoVUL),701,172);
            TR = 0;
        }
        else {
            // Shows 180 whenever the limits differ, and 0 when they are equal.
            drawTxtField(str(180*(servoVUL - servoVLL)/max(1,servoVUL - servoVLL)),701,172);
            TR = 0;
        }
        TR = 0;
    }

    /******** Additional functions *****************************************/

    @Override
    public void exit(){
        // Resets the controller before closing, and the delay gives the write time to go out.
        usbPortWrite("!");
        delay(20);
        super.exit(); // Stop this program and exit
    }

    public void getCOMPort()
    {
        if (comFlag > 0)
        { // check if it is in use
            // The open port is closed first so the same port can be opened again on this call.
            usbPort.stop();
            comFlag = 0;
            msgCOM = "----";
            delay(100);
        }
        comListLength = Serial.list().length; // get available serial ports
        if (comListLength > 0) // ports found
        {
            // Each call moves to the next port and wraps around. For example, with three ports
            // startup opens index 1 and later clicks open 2, 0, 1. With only one port, index 0 is
            // always used.
            comPnt++;// change to next available listing
            if (comPnt >= comListLength) comPnt = 0;
            comName = Serial.list()[comPnt];
            println(comName);
            try // attempt to open a serial port
            {
                // 19200 baud must match the controller. bufferUntil(LF) makes serialEvent fire
                // once per complete line.
                usbPort = new Serial(this, comName, 19200);
                usbPort.bufferUntil (LF); // Linefeed (ASCII 10)
                comFlag = 1; // success
                msgCOM = comName;
            }
            catch(Exception ex)
            {
                comFlag = 0; // Port occupied or 'none'...
                msgCOM = "-Error-";
            }
        }
        else // no ports found
        {
            comFlag = 0;
            msgCOM = "-NA-";
        }
        drawFlag = 1; // refresh after a COM port scan
    }

    public void incPeriod() // Increment oscillation period
    {
        period++;
        drawFlag = 1;
    }

    public void incXSlider() // Increase X-slider
            {
        if (servoVal < servoVUL)
        {
            servoLast = servoVal;
            if (angleMode > 0) servoVal++;
            else { // calculate inc/dec angle values the slow way
                zF = servoVal;
                // Uses the same fixed scale as the decrement. For example, 1500 gives 90.27, then
                // 91.27, then 1000 + 507 = 1507. Unlike the displayed angle, this scale does not
                // depend on the limits.
                zF = (0.27f + (((zF - 1000)*180)/1000));
                zF += 1; // inc by 1
                servoVal = 1000 + (int)(zF*1000/180);
                servoVal = min(servoVal,servoVUL);
            }
            setXSlider();
            sendAngle();
        }
    }

    public void loadScrn(int zMode) // Load screen
    {
        if (zMode == 0) img = loadImage("Control Pad.png");
        drawFlag = 1;
    }

    public void readXSlider(){ // Read the X-slider position
        JoyXval = mX;
        JoyXval = max(JoyXval,JoyX0);
        JoyXval = min(JoyXval,JoyX1); // Limit the X-slider Val
        // Maps the slider range 170..630 onto the limits. For example, JoyXval 400 with limits
        // 400..2600 gives 400 + 230*2200/460 = 1500. Multiplying before dividing keeps the
        // precision.
        servoVal = servoVLL + (((JoyXval - JoyX0)*(servoVUL - servoVLL))/(JoyX1 - JoyX0));
        servoVal = max(servoVal,servoVLL);
        servoVal = min(servoVal,servoVUL);
        // Only a changed value is sent, so dragging within one step does not repeat commands.
        if (servoLast != servoVal)
        {
            servoLast = servoVal;
            sendAngle();
        }
        servoLast = servoVal;
    }

    public void resetFlags() // Reset flags
            {
        angleMode = 1;// 1 = raw servo values, 0 = angles
        ctrlMode = 0;
        cycles = 0; // cycle counter
        msgCh = "---";
        mTO = 0; // mouse button timer (for repetitive commands)
        period = 60;
        phase = 0;
        qPhase = 0;
        quiverFlag = 0;
        qVal = 100;
        servoMin = 400;
        servoMax = 2600;
        servoMMD = servoMax - servoMin;
        servoPin = -1;
        servoSwp = 0; // servo sweep value
        servoVal = 1472;
        servoVLL = 400;
        servoVUL = 2600;
        sliderDwn = 0; // mouse is not down
        timeCnt = 0; // timing counter
        TMC = 0;
        // centreJoyX recomputes servoVal from the limits, so the 1472 set above becomes 1500.
        centreJoyX();
    }

    public void sendAngle(){ // Send a servo position command
        if (angleMode > 0) msgTx = "SM" + str(servoVal) + ".";
        else {
            // Uses the same 0..180 mapping as the display, so the SA value always follows the
            // current limits. Equal limits send 0.
            msgTx = "SA" + str(180*(servoVal - servoVLL)/max(1,servoVUL - servoVLL)) + ".";
        }           
        usbPortWrite(msgTx);
        drawFlag = 1;
    }

    public void sendButton(String zS){
        msgTx = zS;
        usbPortWrite(msgTx);
        drawFlag = 1;
    }

    public void sendLL(){ // Send a servo lower limit command
        msgTx = "SL" + str(servoVLL) + ".";
        usbPortWrite(msgTx);
        drawFlag = 1;
    }

    public void sendPin()
    {
        // Pin buttons are 50 pixels wide starting at x=199. For example, mX=300 gives (300-199)/50
        // = 2, and on the second row (mY=120) the pin becomes 9.
        int zPin = ((mX - 199)/50); // extract an offset value
        if (mY > 104) zPin += 7; // second row of pin buttons
        if (servoPin != zPin)
        { // there is not a match, make one
            // The limits are sent before the select command, so the chosen pin starts with the
            // current range.
            sendLL();
            sendUL();
            msgCh = str(zPin);
            sendButton("SP" + str(zPin) + ".");
            servoPin = zPin;
        }else
        { // there is a match, turn it off by detaching
            msgCh = "---";
            sendButton("SD.");
            servoPin = -1;
        }
        drawFlag = 1;
    }

    public void sendRESET(){ // Program reset
        // Resets both the controller and the local state, while the port stays open.
        msgTx = "!";
        usbPortWrite(msgTx);
        resetFlags();
        drawFlag = 1;
    }

    

    public void sendUL(){ // Send a servo upper limit command
        msgTx = "SU" + str(servoVUL) + ".";
        usbPortWrite(msgTx);
        drawFlag = 1;
    }

    public void setAngleMode(int zA) // Set angle mode
            {
        angleMode = zA;
        drawFlag = 1;
    }

    public void setLL(){ // Set lower limit value
        // servoVal is always kept within the limits, so using it as LL keeps LL <= UL.
        servoVLL = servoVal;
        setXSlider();
        sendLL();
        calcQV();
    }

    public void setLLValDwn()
    {
        // The limit nudge buttons work only in raw mode.
        if (angleMode > 0)
        {
            servoVLL--;
            servoVLL = max(servoMin,servoVLL);
            setXSlider();
            sendLL();
            calcQV();
        }
    }

    public void setLLValUp()
    {
        if (angleMode > 0)
        {
            servoVLL++;
            // Raising LL past UL drags UL up with it, and both stay at or below servoMax.
            if (servoVLL > servoVUL) servoVUL = servoVLL; // keep UL >= LL
            servoVLL = min(servoMax,servoVLL);
            servoVUL = min(servoMax,servoVUL);
            setXSlider();
            // UL is sent first, so the controller never receives an LL above its UL.
            if (servoVUL == servoVLL) sendUL(); // UL may have been pushed up
            sendLL();
            calcQV();
        }
    }

    public void setMode(int zM)
    {
        // Every mode change restarts at phase 0 with period 60.
        phase = 0;
        period = 60;
        switch (zM){
            default:
                ctrlMode = zM;
                drawFlag = 1;
                break;
        }
    }

    public void setQuiver()
    {
        if (ctrlMode == 0)
        {
            if(quiverFlag < 1) 
            {
                quiverFlag = 1;
                qPhase = 0;
                calcQV();
            }
            else
            {
                // msgTx is only prepared here. setQuiverOFF sends the same value on the next
                // mode-0 tick.
                quiverFlag = -1; // switched off on the next timer tick
                msgTx = "SM" + str(servoVal) + ".";
            }
        }
        drawFlag = 1;
    }

    public void setQuiverOFF(){
        quiverFlag = 0;
        msgTx = "SM" + str(servoVal) + ".";
        usbPortWrite(msgTx);
        drawFlag = 1;
    }

    public void setUL(){ // Set upper limit value
        servoVUL = servoVal;
        setXSlider();
        sendUL();
        calcQV();
    }

    public void setULValDwn()
    {
        if (angleMode > 0)
        {
            servoVUL--;
            // Lowering UL below LL drags LL down with it, and both stay at or above servoMin.
            if (servoVUL < servoVLL) servoVLL = servoVUL; // keep LL <= UL
            servoVLL = max(servoVLL,servoMin);
            servoVUL = max(servoVUL,servoMin);
            setXSlider();
            if (servoVLL == servoVUL) sendLL(); // LL may have been pushed down
            sendUL();
            calcQV();
        }
    }

    public void setULValUp()
    {
        if (angleMode > 0)
        {
            servoVUL++;
            servoVUL = min(servoMax,servoVUL);
            setXSlider();
            sendUL();
            calcQV();
        }
    }

    public void setXSlider(){ // Show X-slider in GUI
        int zVal = servoVal;
        servoVal = min(servoVal,servoVUL);
        servoVal = max(servoVal,servoVLL);
        // Equal limits would divide by zero, so in that case JoyXval keeps its previous position.
        if (servoVUL > servoVLL)
            JoyXval = (JoyX0 + (((servoVal - servoVLL)*(JoyX1 - JoyX0)/(servoVUL - servoVLL))));
        JoyXval = max(JoyX0,JoyXval);
        JoyXval = min(JoyX1,JoyXval);
        // A command goes out here only when clamping moved servoVal, so narrowing the limits also
        // moves the servo back inside them.
        if (zVal != servoVal){
            servoLast = servoVal;
            sendAngle();
        }
        drawFlag = 1;
    }

    public void toggleMouseON() // Toggle mouse coordinate display
            {
        if (mON > 0) mON = 0;
        else mON = 1;
        drawFlag = 1;
    }

    public void togglePing() // Toggle ping
            {
        if (pingON > 0) pingON = 0;
        else pingON = 1;
        drawFlag = 1;
    }

    public void usbPortWrite(String zmsg){ // Send message if port is available
        // Writes are dropped without notice while no port is open.
        if (comFlag > 0) usbPort.write(zmsg);
    }
    

    public void settings() {  size(800, 408);  }

    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "Proc_Servo_Ctrl_05" };
        if (passedArgs != null) {
          PApplet.main(concat(appletArgs, passedArgs));
        } else {
          PApplet.main(appletArgs);
        }
    }
}
