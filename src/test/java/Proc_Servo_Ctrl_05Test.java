/*
 * Drives the servo control pad without a window by setting mouseX and mouseY and calling its mouse
 * handlers, then checks the command text left in msgTx and the fields the handlers change. JUnit
 * makes a new test instance per method, so each test starts from a fresh pad put in its start
 * state by resetFlags. Two tests run real processes: one opens a sketch window, one runs a Python
 * script whose serial device the pad must find. The wave and quiver tests call the per-frame
 * methods themselves.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;

/** Tests of the control pad: what each button does, and the rules behind it. */
class Proc_Servo_Ctrl_05Test {

    Proc_Servo_Ctrl_05 pad = new Proc_Servo_Ctrl_05();

    Proc_Servo_Ctrl_05Test() {
        pad.resetFlags(); // as setup() does, without a window or a port
    }

    /**
     * mouseMoved runs before mousePressed so the pad sees the pointer arrive as it would from a
     * real move; press alone leaves the button held for drag and repeat tests.
     */
    void press(int x, int y) {
        pad.mouseX = x;
        pad.mouseY = y;
        pad.mouseMoved();
        pad.mousePressed();
    }

    void click(int x, int y) {
        press(x, y);
        pad.mouseReleased();
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
     * fails instead of passing silently.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void startsAndDrawsThePadImage() throws Exception {
        Proc_Servo_Ctrl_05 sketch = new Proc_Servo_Ctrl_05();
        // runSketch starts the sketch's own animation thread; frameCount above 5 means draw has
        // run several times.
        PApplet.runSketch(new String[] {"Proc_Servo_Ctrl_05"}, sketch);
        waitFor(() -> sketch.frameCount > 5);
        assertEquals(800, sketch.img.width);
        assertEquals(408, sketch.img.height);
        // Stops the sketch so its thread does not outlive the test.
        sketch.dispose();
    }

    @Test
    void picksTheStandInPortAndShowsItsAnswer() throws Exception {
        // The script has to create /dev/ttyUSB0 before the COM button can pick it, hence the wait.
        Process board = new ProcessBuilder("python3", "stubs/servo_controller.py").start();
        try {
            waitFor(() -> new File("/dev/ttyUSB0").exists());
            // Cleared so the test can see the COM click set it to 1.
            pad.drawFlag = 0;
            click(130, 240); // COM
            assertEquals("/dev/ttyUSB0", pad.msgCOM);
            assertEquals(1, pad.drawFlag);
            click(424, 124); // pin 11
            // The reply comes back asynchronously over the serial port, so msgRx is polled.
            waitFor(() -> pad.msgRx.equals("pin 11 pos 1500 ll 400 ul 2600"));
            // The port is stopped before the finally block ends the script; waitFor there makes
            // sure the process is gone before the next test.
            pad.usbPort.stop();
        } finally {
            board.destroy();
            board.waitFor();
        }
    }

    @Test
    void selectsAndReleasesAPin() {
        // The pin button toggles: the second click on the same spot releases the pin.
        click(424, 124);
        assertEquals("SP11.", pad.msgTx);
        assertEquals(11, pad.servoPin);
        assertEquals("11", pad.msgCh);
        click(424, 124);
        assertEquals("SD.", pad.msgTx);
        assertEquals(-1, pad.servoPin);
        assertEquals("---", pad.msgCh);
    }

    @Test
    void movesWithTheSlider() {
        // Pressing the track jumps there: x 170 to 630 maps onto the limits 400 to 2600, so x 285
        // gives 400 + 115/460 × 2200 = 950.
        press(285, 180);
        assertEquals("SM950.", pad.msgTx);
        pad.mouseX = 630;
        pad.mouseDragged();
        assertEquals("SM2600.", pad.msgTx);
        assertEquals(630, pad.JoyXval);
        pad.mouseReleased();
        assertEquals(0, pad.sliderDwn);
    }

    @Test
    void stepsWithTheSliderButtonsWhileHeld() {
        // Each press or repeat steps one unit, 1500 to 1499 to 1498; the right button then steps
        // back up to 1499.
        press(145, 180);
        assertEquals("SM1499.", pad.msgTx);
        pad.mouseRepeat();
        assertEquals("SM1498.", pad.msgTx);
        pad.mouseReleased();
        press(655, 180);
        assertEquals("SM1499.", pad.msgTx);
    }

    @Test
    void centres() {
        click(285, 180);
        click(400, 210);
        assertEquals(1500, pad.servoVal);
        assertEquals("SM1500.", pad.msgTx);
    }

    @Test
    void setsTheLimits() {
        // Buttons at 120 and 40 step the lower limit, 675 and 755 the upper; 700 and 80 copy the
        // current servo value into the upper or lower limit.
        click(120, 180);
        assertEquals("SL401.", pad.msgTx);
        click(40, 180);
        assertEquals("SL400.", pad.msgTx);
        click(675, 180);
        assertEquals("SU2599.", pad.msgTx);
        click(755, 180);
        assertEquals("SU2600.", pad.msgTx);
        click(515, 180); // slider to 2050
        click(700, 180);
        assertEquals("SU2050.", pad.msgTx);
        // With limits 400 to 2050 the track spans 1650, so x 285 gives 400 + 1650/4 = 812.
        click(285, 180); // slider to 812
        click(80, 180);
        assertEquals("SL812.", pad.msgTx);
        assertEquals(812, pad.servoVLL);
    }

    @Test
    void switchesRawValuesAndAngles() {
        // 600,80 selects angles, where the slider sends SA with 0 to 180; 600,120 returns to raw
        // SM values.
        click(600, 80);
        click(630, 180);
        assertEquals("SA180.", pad.msgTx);
        click(170, 180);
        assertEquals("SA0.", pad.msgTx);
        click(600, 120);
        click(630, 180);
        assertEquals("SM2600.", pad.msgTx);
        // Both limits are now 2600, so centring in angles gives SA0.; the draw calls must then
        // finish without throwing.
        click(80, 180); // lower limit = upper limit, then angles
        click(600, 80);
        click(400, 210); // centre
        assertEquals("SA0.", pad.msgTx);
        // A hand-built graphics of the image's size stands in for the window's, and beginDraw must
        // precede drawing.
        pad.g = new processing.awt.PGraphicsJava2D();
        pad.g.setParent(pad);
        pad.g.setSize(800, 408);
        pad.g.beginDraw();
        pad.drawServoVal(); // as draw() does
        pad.drawLLMsg();
        pad.drawULMsg();
    }

    @Test
    void resets() {
        click(424, 124);
        click(120, 180);
        click(600, 80);
        click(74, 100);
        assertEquals("!", pad.msgTx);
        assertEquals(-1, pad.servoPin);
        assertEquals(400, pad.servoVLL);
        assertEquals(1500, pad.servoVal);
        assertEquals(1, pad.angleMode);
    }

    @Test
    void switchesPing() {
        // Ping starts on and each click flips it.
        click(700, 120);
        assertEquals(0, pad.pingON);
        click(700, 120);
        assertEquals(1, pad.pingON);
    }

    @Test
    void runsTheWavesWithinTheLimits() {
        int[] buttons = {280, 380, 480, 580}; // square, triangle, sine, swing
        for (int mode = 1; mode <= 4; mode++) {
            pad = new Proc_Servo_Ctrl_05();
            pad.resetFlags();
            click(buttons[mode - 1], 320);
            assertEquals(mode, pad.ctrlMode);
            int low = 9999, high = 0;
            // Over four periods of ticks every value must be sent, the lowest must be exactly 400,
            // and two cycles must be counted.
            for (int tick = 0; tick < 4 * pad.period; tick++) {
                if (mode == 1) pad.doSquare();
                if (mode == 2) pad.doTriangle();
                if (mode == 3) pad.doSine();
                if (mode == 4) pad.doSwing();
                low = Math.min(low, pad.servoVal);
                high = Math.max(high, pad.servoVal);
                assertEquals("SM" + pad.servoVal + ".", pad.msgTx);
            }
            assertEquals(400, low, "mode " + mode);
            assertTrue(high >= 2599 && high <= 2600, "mode " + mode);
            assertEquals(2, pad.cycles, "mode " + mode);
        }
    }

    void quiverTick() { // as draw() does in Manual
        if (pad.quiverFlag > 0) pad.doQuiver();
        else if (pad.quiverFlag < 0) pad.setQuiverOFF();
    }

    @Test
    void quiversInManualOnly() {
        // The quiver swings 48 either side of 1500; turning it off makes the next tick restore
        // 1500 and clear the flag, and outside Manual the button does nothing.
        click(180, 320);
        quiverTick();
        assertEquals("SM1548.", pad.msgTx);
        for (int i = 0; i < 5; i++) quiverTick();
        assertEquals("SM1452.", pad.msgTx);
        click(180, 320);
        quiverTick();
        assertEquals("SM1500.", pad.msgTx);
        assertEquals(0, pad.quiverFlag);
        click(280, 320); // square
        click(180, 320);
        assertEquals(0, pad.quiverFlag);
    }

    @Test
    void setsThePeriodAndResetsTheCycleCounter() {
        // 675 and 755 step the period from 60, 715 sets it to 20, and 700,345 clears the cycle
        // count.
        click(675, 310);
        assertEquals(59, pad.period);
        click(755, 310);
        assertEquals(60, pad.period);
        click(715, 310);
        assertEquals(20, pad.period);
        pad.cycles = 3;
        click(700, 345);
        assertEquals(0, pad.cycles);
    }

    @Test
    void togglesTheMouseCoordinates() {
        click(10, 10);
        assertEquals(1, pad.mON);
        click(10, 10);
        assertEquals(0, pad.mON);
    }

    @Test
    void keepsTheLimitsInRange() {
        click(40, 180);
        assertEquals(400, pad.servoVLL);
        click(755, 180);
        assertEquals(2600, pad.servoVUL);
        click(170, 180); // slider to 400
        click(700, 180); // upper limit 400
        // Raising the lower limit past the upper pushes the upper along to 401.
        click(120, 180);
        assertEquals(401, pad.servoVUL); // upper pushed up by the lower
        click(675, 180);
        assertEquals(400, pad.servoVLL); // lower pushed down by the upper
        click(675, 180);
        assertEquals(400, pad.servoVUL); // neither below 400
        click(600, 80); // angles
        click(120, 180);
        assertEquals(400, pad.servoVLL);
    }

    @Test
    void clampsTheSliderAndThePeriod() {
        press(400, 180);
        pad.mouseX = 160;
        pad.mouseDragged();
        assertEquals(400, pad.servoVal);
        assertEquals(170, pad.JoyXval);
        pad.mouseReleased();
        click(400, 180);
        // A press plus 1200 repeats is 1201 steps: 2600 − 1201 = 1399, and the servo value is
        // pulled down with the limit.
        press(675, 180); // upper limit down, held until below the servo value
        for (int i = 0; i < 1200; i++) pad.mouseRepeat();
        assertEquals(1399, pad.servoVUL);
        assertEquals(1399, pad.servoVal);
        pad.mouseReleased();
        press(675, 310);
        // 61 steps down from 60 stop at the floor of 10.
        for (int i = 0; i < 60; i++) pad.mouseRepeat();
        assertEquals(10, pad.period);
    }
}
