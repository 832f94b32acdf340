/*
 * Action listener for one of BW_MMain's buttons, holding the panel and the button index it was
 * built with.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BW_MButtonListener implements ActionListener
{
	BW_MMain app;
	int ID;
	
	public BW_MButtonListener(BW_MMain app,int ID)
	{
		this.app = app;this.ID=ID;
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		switch(ID){
			case 0:
			case 1:
			case 2:
				break;
		}
	}
}
