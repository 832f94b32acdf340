/*
 * Exercises the manual walking window and its applet wrapper through their real controls. Panels
 * are shown in an 800x300 frame, the simulation thread is polled until it runs, and scrollbar
 * moves are replayed by calling the bars' own adjustment listeners on the event thread. Each test
 * then checks the walker's slope, hip and knee targets, the trial restart, and thread stop or
 * restart. Fields set by show or the window test let close stop the simulation and dispose the
 * frame after every test.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

public class BW_MMainTest
{
	/**
	 * Left null by tests that never show a window, so close skips them.
	 */
	BW_MMain shown; Frame frame;

	//BW_MMain.mainと同じく800x300の枠に入れて表示する
	void show(Component c, BW_MMain panel) throws Exception
	{
		// Set before pack so the packed frame gives the panel exactly 800x300.
		c.setPreferredSize(new Dimension(800, 300));
		JFrame f=new JFrame("test"); f.getContentPane().add(c);
		// invokeAndWait returns only once the frame is packed and visible, so the simulation can
		// be polled right away.
		EventQueue.invokeAndWait(() -> { f.pack(); f.setVisible(true); });
		frame=f; shown=panel;
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
	{
		// Polls every 20 ms for up to 60 s, and the assert fails the test once that deadline
		// passes.
		long end=System.currentTimeMillis()+60000;
		while(!cond.getAsBoolean()){
			assertTrue("timed out: "+what, System.currentTimeMillis()<end);
			Thread.sleep(20);
		}
	}

	static void running(BW_MCanvas canv) throws InterruptedException
	{
		waitFor("simulation thread", () -> canv.thrd!=null && canv.thrd.isAlive());
		// A live thread alone is not enough; simulated time past 0.05 s proves steps are being
		// computed.
		waitFor("simulated time", () -> canv.dyn.gett()>0.05);
	}

	//計算中にstopを呼び、計算スレッドが終わるのを待つ
	static Thread runAndStop(BW_MCanvas canv, Runnable stop) throws InterruptedException
	{
		running(canv);
		// Kept before stop so the join waits on the thread that was computing.
		Thread calc=canv.thrd;
		stop.run();
		calc.join(60000);
		assertFalse(calc.isAlive());
		return calc;
	}

	//バーを動かしたときと同じく、登録されたリスナーにイベントを渡す
	static void move(Scrollbar bar, int value) throws Exception
	{
		// Scrollbar.setValue does not fire adjustment events, so each listener is called by hand,
		// as a drag would do.
		EventQueue.invokeAndWait(() -> {
			bar.setValue(value);
			for(AdjustmentListener l : bar.getAdjustmentListeners())
				l.adjustmentValueChanged(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
	}

	@After
	public void close() throws Exception
	{
		// Stopping before dispose ends the simulation thread so it does not outlive the test.
		if(shown!=null) shown.stop();
		if(frame!=null) EventQueue.invokeAndWait(frame::dispose);
	}

	@Test
	public void windowRunsTheSimulation() throws Exception
	{
		BW_MMain.main(new String[0]);
		// main builds its own frame, so the panel is found by the frame title.
		for(Frame f : Frame.getFrames())
			if(f.isShowing() && "Bipedal Manual".equals(f.getTitle())){
				frame=f; shown=(BW_MMain)((JFrame)f).getContentPane().getComponent(0);
			}
		assertNotNull(shown);
		running(shown.canv);
	}

	@Test
	public void slopeBarTiltsTheGround() throws Exception
	{
		// Restored in finally so other tests keep the default locale.
		Locale old=Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);	//小数点がカンマの地域でも傾きを表示できる
		try{
			BW_MMain b=new BW_MMain(); show(b, b);
			running(b.canv);
			// Value 44 must give a slope of -1 degree; the ground stays flat at x 0.5 and drops
			// 2·tan(slope), about -0.0349, at x 3.0.
			move(b.bar[0], 44);
			double slope=Math.toRadians(-1.0);
			assertEquals(slope, b.canv.dyn.slope_angle, 1e-12);
			assertEquals(0.0, b.canv.dyn.terrain(0.5), 0.0);
			assertEquals(2.0*Math.tan(slope), b.canv.dyn.terrain(3.0), 1e-12);
		}finally{ Locale.setDefault(old); }
	}

	@Test
	public void hipBarsSetMirroredTargetsAndBendTheSwingingKnee() throws Exception
	{
		// No window is shown; the listeners update the model without one.
		BW_MMain b=new BW_MMain();
		BipedalFull dyn=b.canv.dyn;
		double knee=Math.toRadians(55);
		move(b.bar[1], 120);	//右30度、前へ
		assertEquals(Math.toRadians(30), dyn.getAngleHipR_d(), 1e-12);
		assertEquals(-Math.toRadians(30), dyn.getAngleHipL_d(), 1e-12);
		assertEquals(60, b.bar[2].getValue());
		assertEquals(knee, dyn.getAngleKneeR_d(), 0.0);
		assertEquals(0.0, dyn.getAngleKneeL_d(), 0.0);
		move(b.bar[1], 110);	//右20度、後ろへ
		assertEquals(Math.toRadians(20), dyn.getAngleHipR_d(), 1e-12);
		assertEquals(0.0, dyn.getAngleKneeR_d(), 0.0);
		move(b.bar[2], 130);	//左40度、前へ
		assertEquals(Math.toRadians(40), dyn.getAngleHipL_d(), 1e-12);
		assertEquals(-Math.toRadians(40), dyn.getAngleHipR_d(), 1e-12);
		assertEquals(50, b.bar[1].getValue());
		assertEquals(knee, dyn.getAngleKneeL_d(), 0.0);
		assertEquals(0.0, dyn.getAngleKneeR_d(), 0.0);
	}

	@Test
	public void fallStartsTheNextTrial() throws Exception
	{
		BW_MMain b=new BW_MMain(); show(b, b);
		running(b.canv);
		// Value 159 sets the right hip to 69 degrees and mirrors the left to -69.
		move(b.bar[1], 159);	//右69度（1.2rad）で倒れる
		assertEquals(-69.0, b.x[2], 1e-9);
		waitFor("next trial", () -> b.canv.trial>=1);
		//setBarPosは計算スレッドでxを先に、バーを後に動かす
		waitFor("bars back at the start", () -> Math.abs(b.x[1]-18)<1e-6 && Math.abs(b.x[2]+18)<1e-6
			&& Math.abs(b.bar[1].getValue()-108)<=1 && Math.abs(b.bar[2].getValue()-72)<=1);
	}

	@Test
	public void appletRunsTheWalkerAndStops() throws Exception
	{
		BW_MApp a=new BW_MApp(); a.init(); show(a, a.b);
		runAndStop(a.b.canv, a::stop);
	}

	@Test
	public void stopEndsTheThreadAndARepaintStartsAgain() throws Exception
	{
		BW_MMain b=new BW_MMain(); show(b, b);
		List<Throwable> uncaught=new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler old=Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try{
			Thread calc=runAndStop(b.canv, b::stop);
			// The repaint alone has to start a fresh simulation thread.
			b.canv.repaint();
			waitFor("a new simulation thread", () -> b.canv.thrd!=null && b.canv.thrd!=calc && b.canv.thrd.isAlive());
			// Flushes queued events so any exception they throw is recorded before the check.
			EventQueue.invokeAndWait(() -> {});
			assertEquals("[]", uncaught.toString());
		}finally{ Thread.setDefaultUncaughtExceptionHandler(old); }
	}

	@Test
	public void setVGivesTheHipItsForwardSpeed()
	{
		BW_MMain b=new BW_MMain();
		BipedalFull dyn=b.canv.dyn;
		b.setV(1.0);
		// Each step is nextstep then nextcopy; 200 steps cover 0.01 s, so the hip moves about 0.01
		// m at 1.0 m/s.
		for(int i=0;i<200;i++){ dyn.nextstep(); dyn.nextcopy(); }
		assertEquals(0.01, dyn.gethipx(), 1e-3);	//1.0[m/s]で0.01秒
	}
}
