/*
 * Checks the full biped model without a window and the matrix inverse it relies on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BipedalFullTest
{
	@Test
	public void consoleSimulationStandsAndServoesTheLeftHip()
	{
		BipedalFull ex=new BipedalFull(0.0001);	//BipedalFull.mainと同じ設定
		ex.setServoMode();
		ex.setAngleHipL(-Math.PI/4);
		// The walker must stay standing at every step for 1.5 simulated seconds while the left hip
		// servos toward -π/4.
		while(ex.gett()<1.5)
		{
			assertFalse("fell at "+ex.gett(),ex.Fell());
			ex.nextstep(); ex.nextcopy();
		}
		assertTrue("left hip "+ex.getAngleHipL(),ex.getAngleHipL()<-0.4);
	}

	@Test
	public void inverseNeedsARowSwapAndLeavesTheMatrix()
	{
		int n=8;
		double[][] a=new double[n][n],inv=new double[n][n],copy=new double[n][n];
		// Integer entries with 4 added on the diagonal; zeroing a[0][0] forces the inverse to swap
		// rows.
		for(int i=0;i<n;i++) for(int j=0;j<n;j++){ a[i][j]=((i*5+j*3)%7)-3+(i==j?4:0); }
		a[0][0]=0.0;	//最初のピボットが0
		for(int i=0;i<n;i++) copy[i]=a[i].clone();
		myMatrix.get_inverse_matrix(a,n,inv);
		for(int i=0;i<n;i++){
			// The input matrix must be unchanged, and a times inv must give the identity within
			// 1e-9.
			assertArrayEquals(copy[i],a[i],0.0);
			for(int j=0;j<n;j++){
				double s=0; for(int k=0;k<n;k++) s+=a[i][k]*inv[k][j];
				assertEquals(i==j?1.0:0.0,s,1e-9);
			}
		}
	}
}
