/*
 * Runs a walking simulation on a worker thread and draws a two-legged figure from dyn's joint
 * positions into an offscreen image, copying only changed regions to the screen. The first paint
 * creates the buffer and its graphics, then starts the thread. run repeats trials: it
 * reinitializes dyn, steps it until the hip x passes xvalmax, dyn reports a fall, or a stop or
 * reset flag is seen, and redraws every COUNTMAX steps. The buffers g0 and gthis are shared with
 * BW_MParameterBarListener, which also draws into them from the event thread. x2pix and y2pix map
 * world coordinates onto the fixed view of x in [xvalmin,xvalmax] and y in [yvalmin,yvalmax].
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class BW_MCanvas extends Canvas implements Runnable
{

	BipedalFull dyn;
	BW_MMain app;
	Thread thrd=null;
	/**
	 * Pixel positions of the hip (x0,y0), knees (k) and ankles (a) for right (r) and left (l),
	 * recomputed on each drawBipedal.
	 */
	int x0,y0,xrk,yrk,xlk,ylk,xra,yra,xla,yla;
	/**
	 * Suffix 0 is the previous figure's bounding box and suffix 1 the current one; the "all" box
	 * is their union, used to erase and to copy to the screen.
	 */
	int xposmin0,xposmax0,yposmin0,yposmax0;
	int xposmin1,xposmax1,yposmin1,yposmax1;
	int xposminall,xposmaxall,yposminall,yposmaxall;
	/**
	 * World view shown on the canvas: x from -0.5 to 8.5 and y from -1.0 to 2.0.
	 */
	double xvalmin = -0.5,xvalmax = 8.5,yvalmin=-1.0,yvalmax=2.0;
	/**
	 * Hip angles and rates sampled at each drawing step; suffix 0 holds the previous sample and
	 * suffix 1 the latest.
	 */
	double th_r0,th_r1,om_r0,om_r1,th_l0,th_l1,om_l0,om_l1;
	Image offscreen;
	Graphics g0,gthis;
	int mywidth,myheight;
	/**
	 * Stays true until the first paint builds the buffer; BW_MMain.stop sets it back so the next
	 * paint rebuilds the buffer and restarts the thread.
	 */
	public boolean isFirst = true;
	public boolean shouldStop = false;
	/**
	 * count is the number of integration steps in the current trial; a frame is drawn each time it
	 * is a multiple of COUNTMAX.
	 */
	int count,COUNTMAX;
	Color bgColor,rightColor,leftColor;
	int lw=5;
	int	trial=0;
	int DrawTrial=1;  //何回に１回の割合で歩容を描画するか？
	/**
	 * When true, run calls reset at its next step and ends the current trial.
	 */
	boolean shouldReset;
	
 	public BW_MCanvas(int w,int h, int fc, int fcr, int fcl, BW_MMain app)
 	{
 		mywidth=w; myheight=h;		
 		bgColor=new Color(fc);
 		rightColor=new Color(fcr);
 		leftColor=new Color(fcl);
 		this.app = app;
		dyn=new BipedalFull(5e-5);
		// The slope starts at 0; the slope scrollbar changes it later through setslope_angle.
		dyn.setslope_angle(0.0);
		dyn.unsetUseAnkle();
		dyn.setServoMode();
		
		x0=mywidth/2; y0=myheight/2;
		COUNTMAX = 500; 
		setBackground(bgColor);
      
		shouldReset = false;
	}

	public void startCalc()
	{
		// The null check stops a second worker from starting; stopCalc clears thrd so a later
		// paint can start a new one.
		if(thrd==null)
		{
			shouldStop=false;
			thrd=new Thread(this);
			thrd.start();
		}
	}
	
	public void paint(Graphics g)
	{
		// The buffer is built here rather than in the constructor because createImage returns null
		// until the component is displayable.
		if(isFirst){		
			offscreen=createImage(mywidth,myheight); g0=offscreen.getGraphics();
			g0.setColor(bgColor); g0.fillRect(0,0,mywidth,myheight);
			clearField();
			gthis=getGraphics();
			startCalc();
			isFirst = false;
		}
		g.drawImage(offscreen, 0, 0, this);
	}
	
	/**
	 * update is overridden to skip AWT's default background clear, so frames are not wiped before
	 * the buffer is copied.
	 */
	public void update(Graphics g)
	{
			paint(g);
	}

	public void run() 
	{
		while(!shouldStop)
		{
			// Each trial starts from a blank field with the ground, then copies the whole buffer
			// to the screen.
			clearField();
			gthis.drawImage(offscreen,0,0,mywidth-1,myheight-1,0,0,mywidth-1,myheight-1,this);			
			
			drawTrial();
			drawSlope();
			// Only the 100x40 lower-right corner holding the trial and slope labels is copied.
			gthis.drawImage(offscreen, mywidth-100, myheight-40, mywidth-1, myheight-1, mywidth-100, myheight-40, mywidth-1, myheight-1, this);
			
			try{Thread.sleep(20);}catch(InterruptedException e){}			
			
			count=0;
			// Restarts the model with arguments 72 and 108 degrees converted to radians plus 0,
			// then moves the hip bars to match the new hip angles.
			dyn.initialize(72.0*Math.PI/180.0,108.0*Math.PI/180.0,0.0);
			app.setBarPos();
			xposmin1=0; xposmax1=0; yposmin1=0; yposmax1=0;

			// A trial ends normally once the hip passes x = 8.5, the right edge of the view.
			while(dyn.gethipx()<xvalmax)
			{				
				if(trial%DrawTrial==0)
				{
					// With DrawTrial = 1 every trial is drawn, and with COUNTMAX = 500 frames fall
					// on steps 0, 500, 1000 and so on.
					if(count%(COUNTMAX)==0) //数値シミュレーションのCOUNTMAXステップ毎にcanvasへdrawする
					{
							drawBipedal();
							drawT();
								
							// Shifts the latest hip samples into the previous slots before reading
							// new ones.
							th_r0=th_r1; 	om_r0=om_r1;		  	th_l0=th_l1;		  	om_l0=om_l1;
							th_r1=dyn.getAngleHipR();  	om_r1=dyn.getOmegaHipR();	  	th_l1=dyn.getAngleHipL();  	om_l1=dyn.getOmegaHipL();
							
							// The 15 ms pause per drawn frame sets the animation speed.
							try{ Thread.sleep(15); }catch(InterruptedException e){}	
				   }
				}
					
					
				// The flags are checked once per step, so stop and reset take effect within one
				// integration step.
				if(shouldStop) break;
				if(shouldReset) {
					// reset sets trial to -1, so the increment after this break brings the counter
					// to 0.
					reset();
					break;
				}
				
				// The fall check comes before stepping, so a fallen state is never advanced.
				if(dyn.Fell()) break;
				// nextstep computes the new state into a separate buffer and nextcopy commits it
				// and advances time; they must run in this order.
				dyn.nextstep(); 			 
				dyn.nextcopy();

				count++;
			}
			trial++;

		}

	}
	
	/**
	 * Only raises the flag; the worker stops at its next check, and nulling thrd lets startCalc
	 * create a fresh thread.
	 */
	public void stopCalc(){
		shouldStop=true;
		thrd = null;

	}
	
	/**
	 * Wipes the whole buffer and redraws the full ground line, without copying anything to the
	 * screen.
	 */
	public void clearField()
	{
		g0.setColor(bgColor); 
		g0.fillRect(0,0,mywidth,myheight);
		drawGroundAll();
	}
	
	public void drawBipedal()
	{
		// At this point the "all" box still covers the figure drawn last time, so filling it
		// erases that figure.
		g0.setColor(bgColor); 
		g0.fillRect(xposminall,yposminall,xposmaxall-xposminall,yposmaxall-yposminall);

		// The fill above also erased the ground under the figure, so that stretch is redrawn.
		drawGround();
					
		x0=x2pix(dyn.gethipx()); y0=y2pix(dyn.gethipy());
		xrk=x2pix(dyn.getkneerx()); yrk=y2pix(dyn.getkneery());
		xlk=x2pix(dyn.getkneelx()); ylk=y2pix(dyn.getkneely());
		xra=x2pix(dyn.getfootrx()); yra=y2pix(dyn.getfootry());
		xla=x2pix(dyn.getfootlx()); yla=y2pix(dyn.getfootly());
									
		g0.setColor(Color.black);
		// Thick limbs are made from lw by lw offset copies of each line: with lw = 5, i and j run
		// from -2 to 2, giving 25 copies.
		for(int i=-lw/2; i<=lw/2; i++)
		{
			for(int j=-lw/2; j<=lw/2; j++)
			{
				g0.setColor(leftColor);
				g0.drawLine(x0+i,y0+j,xlk+i,ylk+j); g0.drawLine(xlk+i,ylk+j,xla+i,yla+j); 
			}
		}

		for(int i=-lw/2; i<=lw/2; i++)
		{
			for(int j=-lw/2; j<=lw/2; j++)
			{
				g0.setColor(rightColor);
				g0.drawLine(x0+i,y0+j,xrk+i,yrk+j); g0.drawLine(xrk+i,yrk+j,xra+i,yra+j);
			}
		}
		
		xposmin0=xposmin1; xposmax0=xposmax1; yposmin0=yposmin1; yposmax0=yposmax1;
		// Each box is padded by 1 + lw/2 = 3 pixels so the thick lines fall fully inside it.
		xposmin1=Math.min(Math.min(Math.min(x0,xlk),xla),Math.min(xrk,xra))-1-lw/2;
		xposmax1=Math.max(Math.max(Math.max(x0,xlk),xla),Math.max(xrk,xra))+1+lw/2;
		yposmin1=Math.min(Math.min(Math.min(y0,ylk),yla),Math.min(yrk,yra))-1-lw/2;
		yposmax1=Math.max(Math.max(Math.max(y0,ylk),yla),Math.max(yrk,yra))+1+lw/2;

		// The union of the old and new boxes is copied, so one copy both removes the old figure
		// and shows the new one.
		xposminall = (Math.min(xposmin0,xposmin1));
		xposmaxall = (Math.max(xposmax0,xposmax1));
		yposminall = (Math.min(yposmin0,yposmin1));
		yposmaxall = (Math.max(yposmax0,yposmax1));
		
		// Source and destination rectangles are the same, so the region is copied without scaling.
		gthis.drawImage(offscreen,xposminall,yposminall,xposmaxall,yposmaxall,xposminall,yposminall,xposmaxall,yposmaxall,this);
	}

	public void drawT()
	{
		double x0=10.0;
		// Truncates time to one decimal: t = 3.47 gives (int)34.7 = 34, and 34/10.0 = 3.4.
		String s="t="+(int)(x0*dyn.gett())/x0;
		g0.setColor(bgColor);
		// Clears a 70x11 strip whose bottom sits one pixel above the text baseline at myheight-50.
		g0.fillRect(mywidth-70,myheight-60,70,11);
		
		g0.setColor(Color.black );
		g0.drawString( s , mywidth-70 , myheight-50); 
					
		gthis.drawImage(offscreen,mywidth-70,myheight-60,mywidth-1,myheight-49,mywidth-70,myheight-60,mywidth-1,myheight-49,this); 
	}
	
	public void drawTrial()
	{
		String s="trial="+trial;
		g0.setColor(bgColor);
		g0.fillRect(mywidth-90,myheight-40,90,20);
		
		g0.setColor(Color.black );
		g0.drawString( s , mywidth-90 , myheight-30); 
	}
	
	
public void drawSlope()
	{			
		NumberFormat nf = new DecimalFormat("0.000",new DecimalFormatSymbols(Locale.US));	
		// Formats to three decimals with US symbols so the "." separator parses back in
		// Double.valueOf; for example 0.0174533 rad becomes "1.000" and then prints as 1.0.
		String s="slope="+Double.valueOf(nf.format(180.0*dyn.slope_angle/Math.PI) ).doubleValue()+"[deg]";

		g0.setColor(bgColor);
		g0.fillRect(mywidth-100,myheight-20,90,20);
		
		g0.setColor(Color.black );
		g0.drawString( s , mywidth-100 , myheight-10);
	}
	
	public void drawGroundAll()
	{
	  	g0.setColor(Color.black);
		// The ground is drawn as two segments meeting at x = 1.0, so any change of terrain slope
		// there shows as a corner.
		g0.drawLine( x2pix(xvalmin),y2pix(dyn.terrain(xvalmin)),x2pix(1.0),y2pix(dyn.terrain(1.0)) );
		g0.drawLine( x2pix(1.0),y2pix(dyn.terrain(1.0)),x2pix(xvalmax),y2pix(dyn.terrain(xvalmax)) );
	 }
	
	public void drawGround()
	{
	  	g0.setColor(Color.black);
		if ( ( (pix2x(xposminall)<1.0) || (pix2x(xposmaxall)>1.0) )==false )
		{
			g0.drawLine( xposminall,y2pix(dyn.terrain(pix2x(xposminall))),x2pix(1.0),y2pix(dyn.terrain(1.0)) );
			g0.drawLine( x2pix(1.0),y2pix(dyn.terrain(1.0)),xposmaxall,y2pix(dyn.terrain(pix2x(xposmaxall))) );
		}
		else
		{
			g0.drawLine( xposminall,y2pix(dyn.terrain(pix2x(xposminall))),xposmaxall,y2pix(dyn.terrain(pix2x(xposmaxall))) );
		}
	 }

	/**
	 * Only blanks the buffer; the trial loop redraws the ground and labels when the next trial
	 * starts.
	 */
	void reset(){
		trial=-1;
		g0.setColor(bgColor); 
		g0.fillRect(0,0,mywidth,myheight);
		shouldReset = false;
	}
	
	/**
	 * Maps xvalmin to pixel 0 and xvalmax to mywidth-1; with a width of 750, x = 4.0 gives
	 * (int)(749*4.5/9) = 374.
	 */
	int x2pix(double x){return (int)((mywidth-1)*(x-xvalmin)/(xvalmax-xvalmin));}
	/**
	 * Inverse of x2pix, apart from the integer truncation.
	 */
	double pix2x(int xpix){return (xvalmax-xvalmin)*xpix/(mywidth-1)+xvalmin;}
	/**
	 * Flips the axis so larger y is higher on screen: with a height of 250, y = 2.0 maps to 0, y =
	 * 0 to 166 and y = -1.0 to 249.
	 */
	int y2pix(double y){return (int)((-myheight+1)*(y-yvalmax)/(yvalmax-yvalmin));}
}
