/*
 * Builds the panel that holds the canvas, a vertical slope scrollbar on the right and two
 * horizontal hip-angle scrollbars below it, and runs it in a JFrame when started as an
 * application. Each bar's integer value maps linearly between its slider range (barmin to barmax)
 * and a value range in degrees (barvalmin to barvalmax); BW_MParameterBarListener converts back
 * and calls setAngle, which keeps the two hip angles mirror images and moves the opposite bar.
 * setBarPos pushes the model's hip angles back onto the bars at each trial start.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class BW_MMain extends Panel
{
	/**
	 * Four blank, disabled buttons used as spacers on each side of the hip bars.
	 */
	Button space[];
	Scrollbar bar[]; 
	Panel pnl1,pnl2,pnl3;   
	/**
	 * The canvas is 750x250 pixels, with background, right-leg and left-leg colours given as RGB
	 * ints.
	 */
	BW_MCanvas canv=new BW_MCanvas(3*250,250,0xDDDDDD, 0x005FFF, 0x8800E1,this);
	/**
	 * Per bar: x is the current value in degrees, barvalmin/barvalmax its value range,
	 * barmin/barmax its slider range and barsize the thumb size.
	 */
	double x[],barvalmin[],barvalmax[]; int barsize[],barmin[],barmax[];
	boolean valueChanged;
	/**
	 * Last hip angles applied, used by setAngle to tell whether an angle is rising.
	 */
	double ranglebak = canv.dyn.getAngleHipR(),langlebak=canv.dyn.getAngleHipL();

	public static void main(String[] args) {
		Component pan = new BW_MMain();
		pan.setPreferredSize(new Dimension(800, 300));
		
		JFrame frame = new JFrame("Bipedal Manual");
		frame.getContentPane().add(pan);
		frame.addWindowListener(new WindowAdapter(){ 
			public void windowClosing(WindowEvent e){ System.exit(0); }
		});
		frame.pack(); frame.setVisible(true);
	}

	public BW_MMain()
	{
		space=new Button[4];
		for(int i=0;i<4;i++){
			space[i]=new Button(""); space[i].addActionListener(new BW_MButtonListener(this,i)); space[i].setEnabled(false);
		}
		
		int N=3; //バーの本数
		x=new double[N]; barvalmin=new double[N]; barvalmax=new double[N]; barsize=new int[N]; barmin=new int[N]; barmax=new int[N];
		
		x[0]=0  ;barvalmin[0]=-5.8 ;barvalmax[0]=1.2  ;barsize[0]=14 ;barmin[0]=0   ;barmax[0]=140;//縦：勾配角barHEIGHT＋barsize,幅：勾配角
		x[1]=canv.dyn.getAngleHipR()*180.0/Math.PI ;barvalmin[1]=-90 ;barvalmax[1]=90;barsize[1]=18 ;barmin[1]=0   ;barmax[1]=180;//縦：右大腿角barWIDTH＋barsize,幅：右大腿角
		x[2]=canv.dyn.getAngleHipL()*180.0/Math.PI ;barvalmin[2]=-90;  barvalmax[2]=90;barsize[2]=18 ;barmin[2]=0   ;barmax[2]=180;//縦：左大腿角barWIDTH＋barsize,幅：左大腿角
		
		bar=new Scrollbar[N]; int b;
		for(int i=0;i<N;i++){
			if(i==0){
				// The vertical bar is inverted so that up means larger; x = 0 gives
				// (int)(140*(-5.8)/7.0) + 140 = 24.
				b = (int)((barmax[i]-barmin[i])*(-x[i]+barvalmin[i])/(barvalmax[i]-barvalmin[i]))+barmax[i];//縦のバーは上がmaxで下がmin（yは上が大きい）
				// The maximum is barmax + barsize because an AWT Scrollbar can only reach maximum
				// minus visible, so the value can still reach barmax.
				bar[i]=new Scrollbar(Scrollbar.VERTICAL,b,barsize[i],barmin[i],barmax[i]+barsize[i]);
			}
			else{
				// For example a hip angle of 30 degrees gives 180*(30+90)/180 = 120.
				b = (int)((barmax[i]-barmin[i])*(x[i]-barvalmin[i])/(barvalmax[i]-barvalmin[i]))+barmin[i];
				bar[i]=new Scrollbar(Scrollbar.HORIZONTAL,b,barsize[i],barmin[i],barmax[i]+barsize[i]);
			}
			bar[i].addAdjustmentListener(new BW_MParameterBarListener(this,i));
		}
		
		bar[1].setBackground(canv.rightColor);
		bar[1].addMouseListener(new BW_MParameterBarMouseListener(this,1));
		bar[2].setBackground(canv.leftColor);
		bar[2].addMouseListener(new BW_MParameterBarMouseListener(this,2));

		pnl1=new Panel();pnl1.setLayout(new GridLayout(1,0));
		pnl1.add(space[0]);pnl1.add(bar[1]);pnl1.add(space[1]);
		pnl2=new Panel();pnl2.setLayout(new GridLayout(1,0));
		pnl2.add(space[2]);pnl2.add(bar[2]);pnl2.add(space[3]);
	
		pnl3=new Panel();pnl3.setLayout(new BorderLayout());
		pnl3.add("Center",canv);pnl3.add("East",bar[0]);pnl3.add("South",pnl2);
	
		this.setLayout(new BorderLayout());
		this.add("Center",pnl3); 
		this.add("South",pnl1);
		valueChanged = false;
		
	}

	public void start(){ }
		
	public void paint(Graphics g){}
	
	public void update(Graphics g){	paint(g);}
	
	/**
	 * Stops the worker and marks the canvas so its next paint rebuilds the buffer and starts a new
	 * thread.
	 */
	public void stop(){	canv.stopCalc();  canv.isFirst=true; }
	
	public void setAngle(double angle_hr, int barID){  //基準rad、左右対称
		
		double aR,aL;
		
		// These are the defaults when barID is neither 1 nor 2: right gets the angle and left its
		// negative.
		aR=angle_hr;aL=-angle_hr;
		int b,v;
		if(barID==1){ aR=angle_hr;aL=-angle_hr;x[2]=-x[1]; b=2;
			v = (int)((barmax[b]-barmin[b])*(x[b]-barvalmin[b])/(barvalmax[b]-barvalmin[b]))+barmin[b];
			// AWT's setValue fires no adjustment event, so moving the mirrored bar does not
			// re-enter the listener.
			bar[b].setValue(v);		
		}
		else if(barID==2)
		{ 
			aL=angle_hr;aR=-angle_hr;x[1]=-x[2]; b=1; 
			v = (int)((barmax[b]-barmin[b])*(x[b]-barvalmin[b])/(barvalmax[b]-barvalmin[b]))+barmin[b];
			bar[b].setValue(v);
		}
		
		canv.dyn.setAngleHipR(aR);
		canv.dyn.setAngleHipL(aL);
		// A knee is bent to 55 degrees only while its hip angle is positive and larger than at the
		// previous call, for example moving from 10 to 20 degrees; otherwise it is straight.
		if(aR>0.0  &&   aR>ranglebak){canv.dyn.setAngleKneeR(55.0*Math.PI/180.0);}else{canv.dyn.setAngleKneeR(0);}
		if(aL>0.0  &&   aL>langlebak){canv.dyn.setAngleKneeL(55.0*Math.PI/180.0);}else{canv.dyn.setAngleKneeL(0);}
		
		ranglebak=aR;langlebak=aL;
	}
	
	public void setV(double xdot)
	{
		// Passes xdot to dyn.setXdot with index 1.
		canv.dyn.setXdot(1,xdot);
	}
	/**
	 * Called from the canvas thread at each trial start, converting radians to degrees and then to
	 * slider values.
	 */
	public void setBarPos(){  
		x[1] = canv.dyn.getAngleHipR()*180.0/Math.PI ;
		x[2] = canv.dyn.getAngleHipL()*180.0/Math.PI ;
		for(int i=1;i<3;i++){
			int b = (int)((barmax[i]-barmin[i])*(x[i]-barvalmin[i])/(barvalmax[i]-barvalmin[i]))+barmin[i];
			bar[i].setValue(b);
		}
	}

}
