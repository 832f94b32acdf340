/**
 * Works on an n×2n copy of a placed beside the identity. For each column, the row with the largest
 * absolute value is swapped up, scaled so the pivot is 1, and subtracted from every other row,
 * leaving the inverse in the right half. A zero pivot yields Infinity or NaN rather than an
 * exception.
 */
class myMatrix
{
	//a(n×n)の逆行列をinvに入れる（部分ピボット選択付きGauss-Jordan法、aはそのまま）
	static void get_inverse_matrix(double[][] a, int n, double[][] inv)
	{
		double[][] w = new double[n][2*n];
		for(int i=0;i<n;i++){
			for(int j=0;j<n;j++){ w[i][j]=a[i][j]; w[i][n+j]=(i==j)?1.0:0.0; }
		}
		for(int c=0;c<n;c++){
			int p=c;
			for(int i=c+1;i<n;i++) if(Math.abs(w[i][c])>Math.abs(w[p][c])) p=i;
			double[] tmp=w[c]; w[c]=w[p]; w[p]=tmp;
			double d=w[c][c];
			for(int j=0;j<2*n;j++) w[c][j]/=d;
			for(int i=0;i<n;i++){
				if(i==c) continue;
				double f=w[i][c];
				if(f!=0.0) for(int j=0;j<2*n;j++) w[i][j]-=f*w[c][j];
			}
		}
		for(int i=0;i<n;i++) for(int j=0;j<n;j++) inv[i][j]=w[i][n+j];
	}
}
