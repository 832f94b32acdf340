/*
 * Turns a scrollbar's integer value back into degrees using the ranges stored in BW_MMain. The hip
 * bars then go through setAngle, while the slope bar sets dyn's slope and redraws the canvas
 * buffer straight away from the event thread.
 */
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class BW_MParameterBarListener implements AdjustmentListener
{
	BW_MMain app;
	int BarID;
	
	public BW_MParameterBarListener(BW_MMain app,int ID)
	{
		this.app = app;this.BarID=ID;
	}
	
	public void adjustmentValueChanged(AdjustmentEvent ae) 
	{
		if(BarID==0){
		// Inverse of the vertical mapping: value 24 gives 7.0*(-24)/140 + 1.2 = 0.
		app.x[BarID]=(app.barvalmax[BarID]-app.barvalmin[BarID])*(-app.bar[BarID].getValue()+app.barmin[BarID])/
		(app.barmax[BarID]-app.barmin[BarID])+app.barvalmax[BarID];	//縦なので逆向き
		}
		else if(BarID==1 || BarID==2){
		// Value 120 gives 180*120/180 - 90 = 30 degrees.
		app.x[BarID]=(app.barvalmax[BarID]-app.barvalmin[BarID])*(app.bar[BarID].getValue()-app.barmin[BarID])/
		(app.barmax[BarID]-app.barmin[BarID])+app.barvalmin[BarID];
		app.setAngle(app.x[BarID]*Math.PI/180.0,BarID);
		}		
							
		 if(BarID==0) {
					// The slope is stored in radians, and the full redraw shows the new ground at
					// once, even between the worker's frames.
					app.canv.dyn.setslope_angle(app.x[BarID]*Math.PI/180.0);
					app.canv.clearField();
					app.canv.drawBipedal();
					app.canv.drawT();
					app.canv.drawTrial();
					app.canv.drawSlope();
					app.canv.repaint();
	
		}
	}
}
