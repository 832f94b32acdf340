/*
 * Mouse adapter holding the main application and a bar ID, overriding no event methods.
 */
import java.awt.event.MouseAdapter;

class BW_MParameterBarMouseListener extends MouseAdapter
{
	BW_MMain app;
	int BarID;
	
	public BW_MParameterBarMouseListener(BW_MMain app,int ID)
	{
		this.app = app;this.BarID=ID;
	}
}
