/**
 * Fixed-step fourth-order Runge-Kutta integrator over an n-element state vector whose right-hand
 * side comes from overriding derivs. nextstep evaluates the slope at the current state, and rk4a
 * writes the advanced state into xout without touching x. nextcopy then commits xout into x and
 * advances t by dt, so each step needs nextstep followed by nextcopy.
 */
class Dynamics
{
	int n;
	/**
	 * dxdt is the start slope, dxt and dxm hold midpoint and end slopes, xt is the trial state and
	 * xout the result.
	 */
	double x[],dxdt[],xout[],dxm[],dxt[],xt[],t,dt;
	
	Dynamics(int phase_size,double dt)
	{
		n = phase_size;this.dt=dt;
		sett(0.0);
		mem_allocate();
	}
	
	void mem_allocate()
	{
		x = new double[n]; xout = new double[n]; dxdt = new double[n]; dxm = new double[n]; dxt = new double[n]; xt = new double [n];
		for(int i=0;i<n;i++) {x[i]=0.0;dxdt[i]=0.0;}
	}
	
	void sett(double in){t=in;} //timeの設定
	void setdt(double in){dt=in;}
	void setx(int i,double in){x[i]=in;} //phase_xの設定
	double gett(){return t;}
	double getdt(){return dt;}
	double getx(int i){return x[i];}
	/**
	 * The base version leaves dxdt unchanged, so with it the state stays constant.
	 */
	void derivs(double t,double[]x,double[]dxdt){}
	
	void rk4a()
	{
		int i;
			// hh is the half step and h6 the weight dt/6 used in the final sum.
			double hh=dt*0.5,h6=dt/6.0,th=t+hh;
			for(i=0;i<n;i++) xt[i]=x[i]+hh*dxdt[i]; //第2項にderivs()
			derivs(th,xt,dxt);
			for(i=0;i<n;i++) xt[i]=x[i]+hh*dxt[i];
			derivs(th,xt,dxm);
			// dxm becomes the sum of both midpoint slopes, so 2*dxm below supplies the two middle
			// weights of the 1-2-2-1 rule.
			for(i=0;i<n;i++){xt[i]=x[i]+dt*dxm[i];dxm[i]+=dxt[i];}
			      derivs(t+dt,xt,dxt);
			// xout = x + dt/6*(k1 + 2*k2 + 2*k3 + k4).
			for(i=0;i<n;i++) xout[i]=x[i]+h6*(dxdt[i]+dxt[i]+2*dxm[i]);
	}
	
	void nextstep(){derivs(t,x,dxdt);rk4a();} //連立非線形微分方程式derivs()を解く、 ここ大事
	
	/**
	 * Commits the state computed by nextstep and moves time forward one step.
	 */
	void nextcopy(){for(int i=0;i<n;i++)x[i]=xout[i];t+=dt;}
}
