/**
 * Simulates a planar two-legged walker made of a point body at the hip plus an upper and a lower
 * rigid segment per leg. That gives 14 coordinates (hip x, y, then centre x, centre y and angle of
 * each segment), kept in the inherited state as interleaved position and velocity pairs. derivs
 * builds the free accelerations Q (gravity, joint friction, knee spring, torques, ground forces
 * from setFg), the joint constraints C and D, and the force map P, then solves (C·P)·F = D − C·Q
 * and returns P·F + Q. Torques come from the setTrq setters or, in servo mode, from a PD rule
 * computed in setQ. main calls nextstep and then nextcopy, which rejoins the segments at the hip
 * and knees, moves the anchor of a foot that has just touched down, copies xout into x, wraps
 * angles and advances t.
 */
class BipedalFull extends Dynamics{  // indexing follows matlab
    int Ndim;
    int Ndim2;
    int Fdim; // No. of Functional relations
    int Trqdim;// No. of Torques
    int Fgdim;// No. of normal force components from ground

    double M; // mass of body;
    double m1;// mass of upper leg part
    double m2;// mass of lower leg part
    double I1;// inertial momentum of upper leg = m1*l1*l1/12;
    double I2;// inertial momentum of lower leg = m2*l2*l2/12;
    double l1;// length of upper leg part
    double l2;// length of lower leg part (foot-kne)
    double b1;// frictional coef btwn leg and hip
    double b2;// frictional coef btwn upper and lower legs
    double bk;// frictional coef due to compression of spring
    double bg; // damping coef of ground
               // viscous damping coef, for simulation
    double kk; // spring coef between upper & lower leg
    double kg; // resistance coef for the ground
    double g=9.8;// gravity const.

    double xr0; // initial x position of (right) foot contacting the ground
    double yr0; // initial y position of (right) foot contacting the ground
    double xl0; // initial x position of left foot contacting the ground
    double yl0; // initial y position of left foot contacting the ground

    /**
     * Indexed 0 right hip, 1 left hip, 2 right knee, 3 left knee, 4 right ankle, 5 left ankle,
     * matching the getTrq getters and the servo rule in setQ.
     */
    double[] Trq; // torques (hip of right and left, knee, and ankle of right and left)
    double[] yvec; // yvec[i] corresponds to x[2*i]
    double[] ydotvec; // ydotvec[i] corresponds to x[2*i+1]
    /**
     * 14×8 map from the eight joint force components in Fvec to coordinate accelerations; columns
     * 0–3 are the right and left hip forces, columns 4–7 the right and left knee forces.
     */
    double[][] Parr;
    /**
     * Accelerations each coordinate would have without the joint forces: gravity, ground forces,
     * joint friction, knee spring and torques.
     */
    double[] Qvec;
    /**
     * Together with Dvec, states the second time derivative of the eight joint-closure conditions
     * as C·ÿ = D.
     */
    double[][] Carr;
    double[] Dvec;
    double[][] CParr; // C*P
    double[][] CPinvarr;
    double[] DCQvec; // D-C*Q: Quantity to be solved
    double[] Fvec;// constraint force
    double[] PFvec; // P*Fvec
    /**
     * Ground force per foot: [0] and [1] are right x and y, [2] and [3] are left x and y; both
     * components of a foot are zero while it is above the terrain.
     */
    double[] Fg; // force from ground
    /**
     * When true, setQ recomputes Trq on every derivs call and the setTrq setters do nothing.
     */
    boolean ServoMode;
    boolean UseAnkle; // use ankle joint for standing up movement
    double slope_angle ; // angle of slope
    /**
     * 1-based getX indices of the four segment angles y[4], y[7], y[10] and y[13], which nextcopy
     * wraps into [0, 2π].
     */
    int[] angleindx; // 4 elements used in nextcopy();

    double Kp; // Coupling constant of Trq and servo (position error)
               // Trq=Kp*(theta-theta_d)+Kd*omega
    double Kd; // Coupling constant of Trq and servo (rotation velocity)

    /**
     * Index 0 is hip, 1 knee, 2 ankle; setQ refreshes these during each derivs call, so readers
     * see the values from the last derivative evaluation.
     */
    double[] theta_r; // theta_r[0]: between -y and leg1(right) etc..
    double[] theta_l; // same for left
    double[] theta_r_dot;
    double[] theta_l_dot;
    /**
     * Servo targets; initialize copies the starting angles here so the servo begins with zero
     * position error.
     */
    double[] theta_r_d; // desired theta
    double[] theta_l_d;

    /**
     * Position i is stored at even slot 2(i−1) and its velocity in the next slot; for example i =
     * 5 reads xout[8], the right upper leg angle. An out-of-range i reads as 0.0, and setXout
     * ignores it.
     */
    double getXout(int i){ // 1 <= i <= Ndim
	if( 1 <= i && i <= Ndim){
	    return xout[2*(i-1)];
	}else{
	    return 0.0;
	}
    }	
    void setXout(int i,double value){ // 1 <= i <= Ndim
	if( 1 <= i && i <= Ndim){
	    xout[2*(i-1)]=value;
	}
    }
    /**
     * A segment with centre (x, y) and angle a has its end nearer the body at x − (len/2)cos a, y
     * + (len/2)sin a and its far end at x + (len/2)cos a, y − (len/2)sin a; the suffix names the
     * joint that end belongs to.
     */
    double gethiprx_lower(){return getX(3)-l1/2*Math.cos(getX(5));}
    double gethipry_lower(){return getX(4)+l1/2*Math.sin(getX(5));}
    double gethiplx_lower(){return getX(6)-l1/2*Math.cos(getX(8));}
    double gethiply_lower(){return getX(7)+l1/2*Math.sin(getX(8));}
    double getkneerx_upper(){return getX(3)+l1/2*Math.cos(getX(5));}
    double getkneerx_lower(){return getX(9)-l2/2*Math.cos(getX(11));}
    double getkneery_upper(){return getX(4)-l1/2*Math.sin(getX(5));}
    double getkneery_lower(){return getX(10)+l2/2*Math.sin(getX(11));}
    double getkneelx_upper(){return getX(6)+l1/2*Math.cos(getX(8));}
    double getkneelx_lower(){return getX(12)-l2/2*Math.cos(getX(14));}
    double getkneely_upper(){return getX(7)-l1/2*Math.sin(getX(8));}
    double getkneely_lower(){return getX(13)+l2/2*Math.sin(getX(14));}

    double gethipxout(){return getXout(1);}
    double gethipyout(){return getXout(2);}
    /**
     * Same geometry read from xout, so nextcopy can check and correct a newly computed state
     * before it replaces x.
     */
    double getkneerxout(){return getXout(3)+l1/2*Math.cos(getXout(5));}
    double getkneeryout(){return getXout(4)-l1/2*Math.sin(getXout(5));}
    double getkneelxout(){return getXout(6)+l1/2*Math.cos(getXout(8));}
    double getkneelyout(){return getXout(7)-l1/2*Math.sin(getXout(8));}
    double getfootrxout(){return getXout(9)+l2/2*Math.cos(getXout(11));}
    double getfootryout(){return getXout(10)-l2/2*Math.sin(getXout(11));}
    double getfootlxout(){return getXout(12)+l2/2*Math.cos(getXout(14));}
    double getfootlyout(){return getXout(13)-l2/2*Math.sin(getXout(14));}
    double gethiprxout_lower(){return getXout(3)-l1/2*Math.cos(getXout(5));}
    double gethipryout_lower(){return getXout(4)+l1/2*Math.sin(getXout(5));}
    double gethiplxout_lower(){return getXout(6)-l1/2*Math.cos(getXout(8));}
    double gethiplyout_lower(){return getXout(7)+l1/2*Math.sin(getXout(8));}
    double getkneerxout_upper(){return getXout(3)+l1/2*Math.cos(getXout(5));}
    double getkneerxout_lower(){return getXout(9)-l2/2*Math.cos(getXout(11));}
    double getkneeryout_upper(){return getXout(4)-l1/2*Math.sin(getXout(5));}
    double getkneeryout_lower(){return getXout(10)+l2/2*Math.sin(getXout(11));}
    double getkneelxout_upper(){return getXout(6)+l1/2*Math.cos(getXout(8));}
    double getkneelxout_lower(){return getXout(12)-l2/2*Math.cos(getXout(14));}
    double getkneelyout_upper(){return getXout(7)-l1/2*Math.sin(getXout(8));}
    double getkneelyout_lower(){return getXout(13)+l2/2*Math.sin(getXout(14));}

    // constructor ======================================
    BipedalFull(double stepSize){
	super(28,stepSize); // dimension of vector x is
	                       // twice larger than that of y
	Ndim=14; // dimension of vector y
	Ndim2 = Ndim*2;
	// Eight force components: x and y at the right hip, left hip, right knee and left knee.
	Fdim =8;
	Trqdim=6;
	Fgdim=4;
	slope_angle=0.0; // horizontal path
	yvec=new double[Ndim];
	ydotvec=new double[Ndim];
	Parr=new double[Ndim][Fdim];
	Qvec=new double[Ndim];
	Carr=new double[Fdim][Ndim];
	Dvec=new double[Fdim];
	CParr=new double[Fdim][Fdim];
	CPinvarr=new double[Fdim][Fdim];
	DCQvec=new double[Fdim];
	Trq=new double[Trqdim];
	Fg=new double[Fgdim];
	Fvec=new double[Fdim];
	PFvec=new double[Ndim];
	ServoMode=false;
	UseAnkle=true;
	theta_r = new double[3];
	theta_l = new double[3];
	theta_r_dot = new double[3];
	theta_l_dot = new double[3];
	theta_r_d=new double[3];
	theta_l_d=new double[3];
	angleindx= new int[4];
	angleindx[0]=5;//right upper leg
	angleindx[1]=8;//left upper leg
	angleindx[2]=11;//right lower leg
	angleindx[3]=14;//left lower leg

	initialize();
    }

    /**
     * Splits x into positions yvec and velocities ydotvec, rebuilds every matrix from them, and
     * writes xdot as (velocity, acceleration) pairs. All the called methods share the scratch
     * fields, so they must run in this order.
     */
    void derivs(double t, double[]x, double[] xdot){
	for(int i=0;i<Ndim;i++){
	    yvec[i]=x[2*i];
	    ydotvec[i]=x[2*i+1];
	}

	// Must precede setQ, which reads Fg in the lower-leg rows.
	setFg(yvec,ydotvec);
        // this set Fg[0] to Fg[3]
	setP(yvec);
	setQ(yvec,ydotvec);
	setC(yvec);
	setD(yvec,ydotvec);
	// Needs Carr and Parr from setC and setP, and leaves the inverse of C·P in CPinvarr.
	setCP(); //C*P
	// Reads Dvec, Carr and Qvec, so it must come after setD, setC and setQ.
	setDCQ();
	// Forms F = (C·P)⁻¹(D − C·Q) and then P·F; this makes C·(P·F + Q) equal D, so the joints'
	// relative accelerations satisfy the constraints.
	setPF();

	for(int i=0;i<Ndim;i++){
	    xdot[2*i]=x[2*i+1];
	    xdot[2*i+1]=PFvec[i]+Qvec[i];
	}
    }

    /**
     * Clears the matrix, then fills only the nonzero entries. Forces 0–3 act on the body with +1/M
     * and on the upper legs with −1/m1. Forces 4–7 act on the upper legs with +1/m1 and on the
     * lower legs with −1/m2, so each joint pushes its two segments equally and oppositely.
     */
    void setP(double[]y){
	for(int i=0;i<Ndim;i++){
	    for(int j=0;j<Fdim;j++){
		Parr[i][j]=0.0;
	    }
	}
	Parr[0][0]=1.0/M;
	Parr[0][2]=1.0/M;
	Parr[1][1]=1.0/M;
	Parr[1][3]=1.0/M;
	Parr[2][0]=-1.0/m1;
	Parr[2][4]=1.0/m1;
	Parr[3][1]=-1.0/m1;
	Parr[3][5]=1.0/m1;
	// Angle rows hold each joint force's torque about the segment centre divided by its inertia.
	// The angle grows clockwise, which gives both the hip force and the knee force on an upper leg
	// the coefficients −(l/2)sin a/I and −(l/2)cos a/I.
	Parr[4][0]=-l1*Math.sin(y[4])/(2*I1);
	Parr[4][1]=-l1*Math.cos(y[4])/(2*I1);
	Parr[4][4]=-l1*Math.sin(y[4])/(2*I1);
	Parr[4][5]=-l1*Math.cos(y[4])/(2*I1);
	Parr[5][2]=-1.0/m1;
	Parr[5][6]=1.0/m1;
	Parr[6][3]=-1.0/m1;
	Parr[6][7]=1.0/m1;
	Parr[7][2]=-l1*Math.sin(y[7])/(2*I1);
	Parr[7][3]=-l1*Math.cos(y[7])/(2*I1);
        Parr[7][6]=-l1*Math.sin(y[7])/(2*I1);
	Parr[7][7]=-l1*Math.cos(y[7])/(2*I1);
	Parr[8][4]=-1.0/m2;
	Parr[9][5]=-1.0/m2;
	Parr[10][4]=-l2*Math.sin(y[10])/(2*I2);
	Parr[10][5]=-l2*Math.cos(y[10])/(2*I2);
	Parr[11][6]=-1.0/m2;
	Parr[12][7]=-1.0/m2;
	Parr[13][6]=-l2*Math.sin(y[13])/(2*I2);
	Parr[13][7]=-l2*Math.cos(y[13])/(2*I2);
    }

    /**
     * Derives joint angles and rates from the segment angles, refreshes the servo torques, then
     * fills Qvec. In the start pose y[4] = y[10] = 81°, the hip angle is 90° − 81° = 9°, the knee
     * angle is 0 and the ankle angle is 81°.
     */
    void setQ(double[]y,double[]ydot){
	theta_r[0] = Math.PI/2.0 -y[4];  // innner angle of right leg
	theta_r[1] = -y[4]+y[10];
	// Before wrapping this reduces to y[10], and the left ankle angle likewise to y[13].
	theta_r[2] = Math.PI/2.0 -theta_r[0]+theta_r[1];
	theta_l[0] = Math.PI/2.0 -y[7];  //inner angle of left      leg
	theta_l[1] = -y[7]+y[13];
	theta_l[2] = Math.PI/2.0 -theta_l[0]+theta_l[1];

	// A single ±2π step suffices for values within (−3π, 3π). With segment angles kept in [0, 2π]
	// by nextcopy, the hip angle lies in [−3π/2, π/2].
	for(int i=0;i<3;i++){
	    if(theta_r[i]>Math.PI)theta_r[i]-=2.0*Math.PI;
	    if(theta_r[i]<-Math.PI)theta_r[i]+=2.0*Math.PI;
	    if(theta_l[i]>Math.PI)theta_l[i]-=2.0*Math.PI;
	    if(theta_l[i]<-Math.PI)theta_l[i]+=2.0*Math.PI;
	}

	theta_r_dot[0] = -ydot[4];
	theta_r_dot[1] = -ydot[4]+ydot[10];
	theta_r_dot[2] = -theta_r_dot[0]+theta_r_dot[1];
	theta_l_dot[0] = -ydot[7];
	theta_l_dot[1] = -ydot[7]+ydot[13];
	theta_l_dot[2] = -theta_l_dot[0]+theta_l_dot[1];


	// The PD sign restores the target: a hip error θ−θd > 0 gives a positive Trq[0], which enters
	// Qvec[4] and raises y[4], which lowers θ = π/2 − y[4]. The Kd term equals −Kd·ẏ[4] there, so
	// it damps. In torque mode, Trq keeps whatever the setters last wrote.
	if(ServoMode){
	Trq[0]=Kp*(theta_r[0]-theta_r_d[0])+Kd*theta_r_dot[0];//hipr
	Trq[2]=Kp*(theta_r[1]-theta_r_d[1])+Kd*theta_r_dot[1];//kner
	if(UseAnkle)Trq[4]=Kp*(theta_r[2]-theta_r_d[2])+Kd*theta_r_dot[2];//footr
	else Trq[4]=0.0;
        Trq[1]=Kp*(theta_l[0]-theta_l_d[0])+Kd*theta_l_dot[0];//hipl
	Trq[3]=Kp*(theta_l[1]-theta_l_d[1])+Kd*theta_l_dot[1];//knel
	if(UseAnkle)Trq[5]=Kp*(theta_l[2]-theta_l_d[2])+Kd*theta_l_dot[2];//footl
	else Trq[5]=0.0;
	}

	//Prepare Q vector
	for(int i=0;i<Ndim;i++){
	    Qvec[i]=0.0;
	}
	// Gravity acts only on the y coordinates: the body (1), the upper legs (3, 6) and the lower
	// legs (9, 12).
	Qvec[1]=-g;
	Qvec[3]=-g;
	// Hip friction grows with the leg's distance from y[4] = π/2. While y[4] > y[10], knee damping
	// gains bk·(y[4]−y[10]) and a fixed kk torque is added. With the defaults and a difference of
	// 0.1, damping is 10 + 1000·0.1 = 110 and the knee torque is 10000 at any depth.
	Qvec[4]=(-b1*Math.abs(y[4]-Math.PI/2.)*ydot[4]
		 -(b2+bk*f_func(y[4]-y[10]))*(ydot[4]-ydot[10])
		 -(kk)*h_func(y[4]-y[10])
		 +Trq[0]
		 +Trq[2])/I1;
 	Qvec[6]=-g;
	Qvec[7]=(-b1*Math.abs(y[7]-Math.PI/2.)*ydot[7]
		 -(b2+bk*f_func(y[7]-y[13]))*(ydot[7]-ydot[13])
		 -(kk)*h_func(y[7]-y[13])
		 +Trq[1]
		 +Trq[3])/I1;
	Qvec[8]=Fg[0]/m2;
	Qvec[9]=Fg[1]/m2-g;
	// Holds the moment of the ground force at the foot end and the knee terms with the opposite
	// sign. The ankle torque is added only while the vertical ground force Fg[1] is positive.
	Qvec[10]=(-Fg[0]*l2*Math.sin(y[10])/2.-Fg[1]*l2*Math.cos(y[10])/2.
		  -(b2+bk*f_func(y[4]-y[10]))*(ydot[10]-ydot[4])
		  +(kk)*h_func(y[4]-y[10])
		  -Trq[2]
		  -Trq[4]*h_func(Fg[1]))/I2;
	// The left lower leg mirrors rows 8–10, using Fg[2], Fg[3] and the left knee and ankle.
	Qvec[11]=Fg[2]/m2;	//  left lower leg x
	Qvec[12]=Fg[3]/m2-g;	//  left lower leg y
	Qvec[13]=(-Fg[2]*l2*Math.sin(y[13])/2.-Fg[3]*l2*Math.cos(y[13])/2.
         	   -(b2+bk*f_func(y[7]-y[13]))*(ydot[13]-ydot[7])
		   + kk*h_func(y[7]-y[13])
		   -Trq[3]
		   -Trq[5]*h_func(Fg[3]))/I2;
    }
    /**
     * Each pair of rows is one joint (right hip, left hip, right knee, left knee), and each row
     * one axis. Row 0 is the second derivative of y[0] − (y[2] − (l1/2)cos y[4]) = 0, whose
     * acceleration coefficients are 1, −1 and −(l1/2)sin y[4].
     */
    void setC(double y[]){
	for(int i=0;i<Fdim;i++){
	    for(int j=0;j<Ndim;j++){
		Carr[i][j]=0;
	    }
	}
	Carr[0][0]=1.0;
	Carr[0][2]=-1.0;
	Carr[0][4]=-l1*Math.sin(y[4])/2;
	Carr[1][1]=1.0;
	Carr[1][3]=-1.0;
	Carr[1][4]=-l1*Math.cos(y[4])/2;
	Carr[2][0]=1.0;
	Carr[2][5]=-1.0;
	Carr[2][7]=-l1*Math.sin(y[7])/2;
	Carr[3][1]=1.0;
	Carr[3][6]=-1.0;
	Carr[3][7]=-l1*Math.cos(y[7])/2;
	Carr[4][2]=1.0;
	Carr[4][4]=-l1*Math.sin(y[4])/2;
	Carr[4][8]=-1.0;
	Carr[4][10]=-l2*Math.sin(y[10])/2;
	Carr[5][3]=1.0;
	Carr[5][4]=-l1*Math.cos(y[4])/2;
	Carr[5][9]=-1.0;
	Carr[5][10]=-l2*Math.cos(y[10])/2;
	Carr[6][5]=1.0;
	Carr[6][7]=-l1*Math.sin(y[7])/2;
	Carr[6][11]=-1.0;
        Carr[6][13]=-l2*Math.sin(y[13])/2;
	Carr[7][6]=1.0;
	Carr[7][7]=-l1*Math.cos(y[7])/2;
	Carr[7][12]=-1.0;
        Carr[7][13]=-l2*Math.cos(y[13])/2;
    }
    /**
     * Holds the velocity-squared terms of the same differentiation, moved to the right side; row 0
     * gets (l1/2)·ẏ[4]²·cos y[4]. Knee rows add the terms of both segments.
     */
    void setD(double y[],double ydot[]){
	Dvec[0]=l1*ydot[4]*ydot[4]*Math.cos(y[4])/2;
	Dvec[1]=-l1*ydot[4]*ydot[4]*Math.sin(y[4])/2;
	Dvec[2]=l1*ydot[7]*ydot[7]*Math.cos(y[7])/2;
	Dvec[3]=-l1*ydot[7]*ydot[7]*Math.sin(y[7])/2;
	Dvec[4]=l1*ydot[4]*ydot[4]*Math.cos(y[4])/2+l2*ydot[10]*ydot[10]*Math.cos(y[10])/2;
	Dvec[5]=-l1*ydot[4]*ydot[4]*Math.sin(y[4])/2-l2*ydot[10]*ydot[10]*Math.sin(y[10])/2;
	Dvec[6]=l1*ydot[7]*ydot[7]*Math.cos(y[7])/2+l2*ydot[13]*ydot[13]*Math.cos(y[13])/2;
	Dvec[7]=-l1*ydot[7]*ydot[7]*Math.sin(y[7])/2-l2*ydot[13]*ydot[13]*Math.sin(y[13])/2;
   }
    /**
     * C·P gives the effect of a unit of each joint force on the constrained combinations of
     * accelerations; setPF depends on the inverse of this 8×8 matrix.
     */
    void setCP(){
	for(int i=0;i<Fdim;i++){
	    for(int j=0;j<Fdim;j++){
		CParr[i][j]=0.0;
		for(int k=0;k<Ndim;k++){
		    CParr[i][j]+=Carr[i][k]*Parr[k][j];
		}
	    }
	}
	myMatrix.get_inverse_matrix(CParr,Fdim,CPinvarr);
	// inverse of CParr
    }
    void setDCQ(){
	for(int i=0;i<Fdim;i++){
	    DCQvec[i]=Dvec[i];
	    for(int j=0;j<Ndim;j++){
		DCQvec[i]-=Carr[i][j]*Qvec[j];
	    }
	}
    }
    /**
     * Fvec must be complete before PFvec is formed, because every PFvec entry reads all eight
     * forces.
     */
    void setPF(){ // Cannot do it simultaneously
	for(int i=0;i<Fdim;i++){
	    Fvec[i]=0.0;
	    for(int j=0;j<Fdim;j++){
		Fvec[i]+=CPinvarr[i][j]*DCQvec[j];
	    }
	}
	for(int i=0;i<Ndim;i++){
	    PFvec[i]=0.0;
	    for(int j=0;j<Fdim;j++){
		PFvec[i]+=Parr[i][j]*Fvec[j];
	    }
	}
    }

    /**
     * Takes the coordinate arrays (not the interleaved state) and finds each foot tip and its
     * velocity from the lower-leg centre and angle. While a tip is below the terrain, a
     * spring-damper acts toward that foot's anchor.
     */
    void setFg(double x[],double dx[]){
	double footRx=x[8] + l2*Math.cos(x[10])/2.0;
	double footRy=x[9] - l2*Math.sin(x[10])/2.0;
	double footLx=x[11] + l2*Math.cos(x[13])/2.0;
	double footLy=x[12] -l2*Math.sin(x[13])/2.0;
	double footRvx=dx[8] - l2*dx[10]*Math.sin(x[10])/2.0;
	double footRvy=dx[9] - l2*dx[10]*Math.cos(x[10])/2.0;
	double footLvx=dx[11] - l2*dx[13]*Math.sin(x[13])/2.0;
	double footLvy=dx[12] - l2*dx[13]*Math.cos(x[13])/2.0;

	// The horizontal force pulls the tip back toward xr0 and damps its velocity. The vertical
	// force pulls toward yr0 and damps only downward motion, because f_func(−vy) is zero while the
	// tip rises. With the defaults, a tip resting 0.001 below yr0 gets Fg[1] = 10000·0.001 = 10.
	if(footRy-terrain(footRx)<0.0){
	    Fg[0]= -kg*(footRx-xr0)-bg*footRvx;
	    Fg[1]= -kg*(footRy-yr0)+bg*f_func(-footRvy);
	  // consider as an elastic body: constraint force
	}
	else {
	    Fg[0]=0.0;
	    Fg[1]=0.0;
	}
	if(footLy-terrain(footLx)<0.0){
	    Fg[2]= -kg*(footLx-xl0)-bg*footLvx;
	    Fg[3]= -kg*(footLy-yl0)+bg*f_func(-footLvy);
	}else {
	    Fg[2]=0.0;
	    Fg[3]=0.0;
	}
    }

    /**
     * Returns 1 only for strictly positive x, so zero counts as off.
     */
    int h_func(double x){
	    if(x>0.0)return 1;
	    else return 0;
    }
    double f_func(double x){
	if(x>0.0)return x;
	else return 0.0;
    }
    /**
     * Flat at height 0 left of x = 1, then a straight incline; slope_angle 0.1 rad and x = 2 give
     * about 0.1003.
     */
    double terrain(double x){
	    if(x<1.0)return 0.0;
	    else return (x-1.0)*Math.tan(slope_angle);
    }

    /**
     * Position of 1-based coordinate i in the current state x; getX(5) reads x[8], the right upper
     * leg angle y[4].
     */
    double getX(int i){ // 1 <= i <= Ndim
	if( 1 <= i && i <= Ndim){
	    return x[2*(i-1)];
	}else{
	    return 0.0;
	}
    }	
    void setX(int i,double value){ // 1 <= i <= Ndim
	if( 1 <= i && i <= Ndim){
	    x[2*(i-1)]=value;
	}
    }
    double getXdot(int i){ // 1 <= i <= Ndim
	if( 1 <= i && i <= Ndim){
	    return x[2*(i-1)+1];
	}else{
	    return 0.0;
	}
    }	
    void setXdot(int i,double value){ // 1 <= i <= Ndim
	if( 1 <= i && i <= Ndim){
	    x[2*(i-1)+1]=value;
	}
    }
    double getM(){return M;}// mass of body;
    double getm1(){return m1;} // mass of upper part
    double getm2(){return m2;} // mass of lower part
    double getI1(){return I1;}// inertia momentum of upper leg
    double getI2(){return I2;}// inertia momentum of lower leg
    double getl1(){return l1;}// length of upper leg
    double getl2(){return l2;}// length of lower leg
    double getb1(){return b1;}// coef viscous btwn leg
    double getb2(){return b2;}// coef viscous btwn leg
    double getbk(){return bk;}// coef viscous upprt and lowe leg
    double getbg(){return bg;}// coef relating with viscous force with ground
    double getkk(){return kk;}// spring const between upper & lower leg
    double getkg(){return kg;}// resistance force const for ground

    void setM(double value){
	M=value;
    }
    void setm1(double value){
	// Changing a mass or a length recomputes the inertia, so I1 and I2 stay equal to m·l²/12.
	m1=value;
	calcI1();
    }
    void setm2(double value){
	m2=value;
	calcI2();
    }
    void setl1(double value){
	l1=value;
	calcI1();
    }
    void setl2(double value){
	l2=value;
	calcI2();
    }
    void setb1(double value){
	b1=value;
    }
    void setb2(double value){
	b2=value;
    }
    void setbk(double value){
	bk=value;
    }
    void setbg(double value){
	bg=value;
    }
    void setkk(double value){
	kk=value;
    }
    void setkg(double value){
	kg=value;
    }
    /**
     * Uniform rod about its centre; the defaults give 7·0.5²/12 ≈ 0.146 for I1 and 4·0.6²/12 =
     * 0.12 for I2.
     */
    void calcI1(){
	I1=m1*l1*l1/12.;
    }
    void calcI2(){
	I2=m2*l2*l2/12.;
    }

    double gethipx(){return getX(1);}
    double gethipy(){return getX(2);}
    double gethipxdot(){return getXdot(1);}
    double gethipydot(){return getXdot(2);}
    double getkneerx(){return getX(3)+l1/2*Math.cos(getX(5));}// right knee x
    double getkneery(){return getX(4)-l1/2*Math.sin(getX(5));}// right knee y
    double getkneelx(){return getX(6)+l1/2*Math.cos(getX(8));}// left knee x
    double getkneely(){return getX(7)-l1/2*Math.sin(getX(8));}// left knee y
    double getfootrx(){return getX(9)+l2/2*Math.cos(getX(11));}// right foot x
    double getfootry(){return getX(10)-l2/2*Math.sin(getX(11));}// right foot y
    double getfootlx(){return getX(12)+l2/2*Math.cos(getX(14));}// left foot x
    double getfootly(){return getX(13)-l2/2*Math.sin(getX(14));}// left foot y


    /**
     * Corrects xout, updates contact anchors, then copies xout into x. The touchdown test compares
     * the old x with xout, so it must run before the copy.
     */
    void nextcopy(){
	final double tolerance=1.0e-6;

// hip is assumed to be rigid
	if( Math.abs(gethipxout()-gethiprxout_lower()) > tolerance ){
	    setXout(3,getXout(3)+gethipxout()-gethiprxout_lower() );
	}
	if( Math.abs(gethipxout()-gethiplxout_lower()) > tolerance ){
	    setXout(6,getXout(6)+gethipxout()-gethiplxout_lower() );
	}
	if( Math.abs(gethipyout()-gethipryout_lower()) > tolerance ){
	    setXout(4,getXout(4)+gethipyout()-gethipryout_lower() );
	}
	if( Math.abs(gethipyout()-gethiplyout_lower()) > tolerance ){
	    setXout(7,getXout(7)+gethipyout()-gethiplyout_lower() );
	}
// knee is rigid
	if( Math.abs(getkneerxout_upper()-getkneerxout_lower()) > tolerance){
	    setXout(9,getXout(9)+getkneerxout_upper()-getkneerxout_lower());
	}	    
	if( Math.abs(getkneelxout_upper()-getkneelxout_lower()) > tolerance){
	    setXout(12,getXout(12)+getkneelxout_upper()-getkneelxout_lower());
	}
	if( Math.abs(getkneeryout_upper()-getkneeryout_lower()) > tolerance){
	    setXout(10,getXout(10)+getkneeryout_upper()-getkneeryout_lower());
	}
	if( Math.abs(getkneelyout_upper()-getkneelyout_lower()) > tolerance){
	    setXout(13,getXout(13)+getkneelyout_upper()-getkneelyout_lower());
	}


	// Re-tests the same gaps and reports any that still exceed the tolerance on standard error; no
	// state changes here.
	if( Math.abs(gethipxout()-gethiprxout_lower()) > tolerance ){
	    System.err.print("differ hip x r\n");
	}
	if( Math.abs(gethipxout()-gethiplxout_lower()) > tolerance ){
	    System.err.print("differ hip x l\n");
	}
	if( Math.abs(gethipyout()-gethipryout_lower()) > tolerance ){
	    System.err.print("differ hip y r\n");
	}
	if( Math.abs(gethipyout()-gethiplyout_lower()) > tolerance ){
	    System.err.print("differ hip y l\n");
	}
	if( Math.abs(getkneerxout_upper()-getkneerxout_lower()) > tolerance){
	    System.err.print("differ knee x r\n");
	}
	if( Math.abs(getkneelxout_upper()-getkneelxout_lower()) > tolerance){
	    System.err.print("differ knee x l\n");
	}
	if( Math.abs(getkneeryout_upper()-getkneeryout_lower()) > tolerance){
	    System.err.print("differ knee y r\n");
	}
	if( Math.abs(getkneelyout_upper()-getkneelyout_lower()) > tolerance){
	    System.err.print("differ knee y l\n");
	}

// foot position corresponding to the ground
	double footRx=getXout(9) + l2*Math.cos(getXout(11))/2.0;
	double footRy=getXout(10) - l2*Math.sin(getXout(11))/2.0;
	if( getfootry() > terrain(getfootrx()) && footRy < terrain(footRx) ){
	    xr0=footRx;
	    yr0=terrain(xr0);
	}
	double footLx=getXout(12) + l2*Math.cos(getXout(14))/2.0;
	double footLy=getXout(13) - l2*Math.sin(getXout(14))/2.0;
	if( getfootly() > terrain(getfootlx()) && footLy < terrain(footLx) ){
	    xl0=footLx;
	    yl0=terrain(xl0);
	}

	for(int i=0;i<n;i++){
	    x[i]=xout[i];
	}
	// Adds or removes 2π until each segment angle lies in [0, 2π]; −0.1 becomes about 6.183.
	for(int i=0;i<4;i++){
	    for(;getX(angleindx[i])>2*Math.PI;setX(angleindx[i],getX(angleindx[i])-2*Math.PI));
	    for(;getX(angleindx[i])<0.0;setX(angleindx[i],getX(angleindx[i])+2*Math.PI));
	}
	t+=dt;
    }

    double getTrqhipr(){return Trq[0];}
    double getTrqhipl(){return Trq[1];} 
    double getTrqkneer(){return Trq[2];}
    double getTrqkneel(){return Trq[3];} 
    double getTrqfootr(){return Trq[4];}
    double getTrqfootl(){return Trq[5];}

    /**
     * Has no effect in servo mode, where setQ rewrites the value on each derivs call.
     */
    void setTrqhipr(double value){
	if(!ServoMode) Trq[0]=value;
    }
    void setTrqhipl(double value){
	if(!ServoMode) Trq[1]=value;
    }
    void setTrqkneer(double value){
	if(!ServoMode) Trq[2]=value;
    }
    void setTrqkneel(double value){
	if(!ServoMode) Trq[3]=value;
    }
    void setTrqfootr(double value){
	if(!ServoMode) Trq[4]=value;
    }
    void setTrqfootl(double value){
	if(!ServoMode) Trq[5]=value;
    }

    /**
     * Keeps the desired ankle angle equal to π/2 − hip + knee, the same relation setQ uses for the
     * actual ankle.
     */
    void setAngleHipR(double value){
	theta_r_d[0] = value;
	theta_r_d[2] = Math.PI/2.0 - theta_r_d[0] + theta_r_d[1];
    }
    void setAngleKneeR(double value){
	theta_r_d[1] = value;
	theta_r_d[2] = Math.PI/2.0 - theta_r_d[0] + theta_r_d[1];
    }
    void setAngleHipL(double value){
	theta_l_d[0] = value;
	theta_l_d[2] = Math.PI/2.0 - theta_l_d[0] + theta_l_d[1];
    }
    void setAngleKneeL(double value){
	theta_l_d[1] = value;
	theta_l_d[2] = Math.PI/2.0 - theta_l_d[0] + theta_l_d[1];
    }
    double getAngleHipR(){return theta_r[0];}
    double getAngleKneeR(){return theta_r[1];}
    double getAngleHipL(){return theta_l[0];}
    double getAngleKneeL(){return theta_l[1];}
    double getOmegaHipR(){return theta_r_dot[0];}
    double getOmegaKneeR(){return theta_r_dot[1];}
    double getOmegaHipL(){return theta_l_dot[0];}
    double getOmegaKneeL(){return theta_l_dot[1];}

    double getAngleHipR_d(){return theta_r_d[0];}
    double getAngleKneeR_d(){return theta_r_d[1];}
    double getAngleHipL_d(){return theta_l_d[0];}
    double getAngleKneeL_d(){return theta_l_d[1];}

    /**
     * Uses positions in x and the hip angles last computed by setQ. Returns true when either knee
     * or the hip is below the terrain beneath it, or when a hip angle exceeds 90° in magnitude.
     */
    boolean Fell(){
	if(
	   (getkneery() < terrain(getkneerx())) 
           ||
           (getkneely() < terrain(getkneelx())) 
           ||
           (gethipy() < terrain(gethipx())) 
           ||
           (Math.abs(getAngleHipR()) > Math.PI/2)
           ||
           (Math.abs(getAngleHipL()) > Math.PI/2)
           ){
            return true;
        }
	else return false;
    }

    boolean Falled(){
	return Fell();
    }
	
    /**
     * Masses are set before lengths. The first calcI1 and calcI2 use the old lengths, but setl1
     * and setl2 recompute them, so the inertias end up consistent.
     */
    void initialize(){ // set all values to default value
	setM(48.0);
	setm1(7.0);
	setm2(4.0);
	setl1(0.5);
	setl2(0.6);
	setb1(10.0);
	setb2(10.0);
	setbk(1000.0);
	setbg(1000.0);
	setkk(10000.0); // spring cst
	setkg(10000.0); // groud cst

	for(int i=0;i<Trqdim;i++){
	    Trq[i]=0.0;
	}

	Kp=100.0;
	Kd=2.0;

	for(int i=1;i<=Ndim;i++){
	    setXdot(i,0.0);	
	}
	// The default pose puts the hip at (0, 1.09), the right segments at 81° and the left at
	// 102.6°. The right foot y is 1.09 − 1.1·sin 81° ≈ 0.004 and the left about 0.017, so both
	// feet start just above the ground.
	setX(1,0.0);
	setX(2,1.09);
	setX(5,81.0*Math.PI/180.0);
	setX(11,81.0*Math.PI/180.0);
	setX(8,102.6*Math.PI/180.0);
	setX(14,102.6*Math.PI/180.0);
	setX(3,getX(1)+l1*Math.cos(getX(5))/2);
	setX(4,getX(2)-l1*Math.sin(getX(5))/2);
	setX(6,getX(1)+l1*Math.cos(getX(8))/2);
	setX(7,getX(2)-l1*Math.sin(getX(8))/2);
	setX(9,l1*Math.cos(getX(5))+l2*Math.cos(getX(11))/2);
	setX(10,getX(2)-l1*Math.sin(getX(5))-l2*Math.sin(getX(11))/2);
	setX(12,l1*Math.cos(getX(8))+l2*Math.cos(getX(14))/2);
	setX(13,getX(2)-l1*Math.sin(getX(8))-l2*Math.sin(getX(14))/2);
	// Anchors start under the feet, at ground height 0.
	xr0=getfootrx();
	yr0=0.0;
	xl0=getfootlx();
	yl0=0.0;
	theta_r[0] = Math.PI/2.0 -getX(5);
	theta_r[1] = -getX(5)+getX(11);
	theta_r[2] = Math.PI/2.0 -theta_r[0]+theta_r[1];
	theta_l[0] = Math.PI/2.0 -getX(8);
	theta_l[1] = -getX(8)+getX(14);
	theta_l[2] = Math.PI/2.0 -theta_l[0]+theta_l[1];
	// Targets equal the start angles, so servo mode applies no position torque until a target
	// changes.
	theta_r_d[0]=theta_r[0];
	theta_r_d[1]=theta_r[1];
	theta_r_d[2]=theta_r[2];
	theta_l_d[0]=theta_l[0];
	theta_l_d[1]=theta_l[1];
	theta_l_d[2]=theta_l[2];
	theta_r_dot[0] = -getXdot(5);
	theta_r_dot[1] = -getXdot(5)+getXdot(11);
	theta_r_dot[2] = -theta_r_dot[0]+theta_r_dot[1];
	theta_l_dot[0] = -getXdot(8);
	theta_l_dot[1] = -getXdot(8)+getXdot(14);
	theta_l_dot[2] = -theta_l_dot[0]+theta_l_dot[1];

	sett(0.0);
    }
    /**
     * Rebuilds the default state, then adds hip speed v_hip and sets each leg straight at its
     * given angle; giving both segments of a leg the same angle keeps its knee angle at zero.
     */
    void initialize(double angleR,double angleL,double v_hip){
	initialize();
	setXdot(1,v_hip);
	setX(5,angleR);
	setX(11,angleR);
	setX(8,angleL);
	setX(14,angleL);
	// Vertical extent of each straight leg. The hip is placed 0.0001 below the smaller extent, so
	// that leg's foot starts 0.0001 below height 0.
	double footRy=(l1+l2)*Math.sin(angleR);
	double footLy=(l1+l2)*Math.sin(angleL);
	double Thickness=0.0;
	double footy=(footRy < footLy ? footRy : footLy);
	setX(2,footy-Thickness-0.0001);
	setX(3,getX(1)+l1*Math.cos(getX(5))/2);
	setX(4,getX(2)-l1*Math.sin(getX(5))/2);
	setX(6,getX(1)+l1*Math.cos(getX(8))/2);
	setX(7,getX(2)-l1*Math.sin(getX(8))/2);
	setX(9,l1*Math.cos(getX(5))+l2*Math.cos(getX(11))/2);
	setX(10,getX(2)-l1*Math.sin(getX(5))-l2*Math.sin(getX(11))/2);
	setX(12,l1*Math.cos(getX(8))+l2*Math.cos(getX(14))/2);
	setX(13,getX(2)-l1*Math.sin(getX(8))-l2*Math.sin(getX(14))/2);
	xr0=getfootrx();
	yr0=0.0;
	xl0=getfootlx();
	yl0=0.0;
	theta_r[0] = Math.PI/2.0 -getX(5);
	theta_r[1] = -getX(5)+getX(11);
	theta_r[2] = Math.PI/2.0 -theta_r[0]+theta_r[1];
	theta_l[0] = Math.PI/2.0 -getX(8);
	theta_l[1] = -getX(8)+getX(14);
	theta_l[2] = Math.PI/2.0 -theta_l[0]+theta_l[1];
	theta_r_d[0]=theta_r[0];
	theta_r_d[1]=theta_r[1];
	theta_r_d[2]=theta_r[2];
	theta_l_d[0]=theta_l[0];
	theta_l_d[1]=theta_l[1];
	theta_l_d[2]=theta_l[2];
    }
	
    void setServoMode(){ //Trq is not given,
	ServoMode=true;
    }
    void setTorqueMode(){  //Trq is given,
	ServoMode=false;
    }
    void setUseAnkle(){  //Use Ankle to stand up
	UseAnkle=true;
    }
    void unsetUseAnkle(){ //do not Use Ankle to stand up 
	UseAnkle=false;
    }
    void setKp(double value) { Kp=value; }
    void setKd(double value) { Kd=value; }
    double getKp() { return Kp; }
    double getKd() { return Kd; }
    void setslope_angle(double k) { slope_angle=k; }
    
    /**
     * Runs servo mode with the left hip target at −45°, using steps of 1e-4 s for up to 3 s. Every
     * 100th step it prints the left foot, left knee, hip, right knee and right foot as x–y pairs,
     * with a blank line after each frame. It stops early if Fell reports a fall.
     */
    public static void main(String[] args){

	final double maxTime=3.0;
	BipedalFull Example=new BipedalFull(0.0001);

	int i=0;

	Example.setServoMode();
	// Because the knee target stays 0, this also moves the left ankle target to π/2 + π/4 ≈ 2.356.
	Example.setAngleHipL(-Math.PI/4);

	for(double time=Example.gett();
	    time < maxTime;){

	    if(i%100==0) {
		System.out.print(Example.getfootlx()+"\t"+
				 Example.getfootly()+"\n");
		System.out.print(Example.getkneelx()+"\t"+
				 Example.getkneely()+"\n");
		System.out.print(Example.gethipx()+"\t"+
			Example.gethipy()+"\n");
		System.out.print(Example.getkneerx()+"\t"+
				 Example.getkneery()+"\n");
		System.out.print(Example.getfootrx()+"\t"+
				 Example.getfootry()+"\n");
		System.out.print("\n");
	    }

            if(Example.Fell()){
		System.err.print("fell at "+Example.gett()+"\n");
		break;
	    }
    
	    // nextcopy corrects the new state, updates anchors and advances t, which the loop then
	    // reads back as its time.
	    Example.nextstep();
	    Example.nextcopy();
	    time=Example.gett();
	    i++;
	}	

    }

}
