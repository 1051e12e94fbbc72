/*
 * Provides a mutable 2D float vector used for points and directions. Methods ending in InPlace
 * change this vector and return it for chaining, as do setFrom, copyFrom and transformBy without
 * returning it. Most other methods build a new Vec2 and leave this one unchanged.
 */
package app.shape;

import android.graphics.Rect;

import geometry.TransformMatrix;

public class Vec2 {
  public float x;
  public float y;

 
   public Vec2()
   {
   }
   public Vec2(double px,double py)
   {
	   x=(float) px;
	   y=(float)py;
   }
   public Vec2(Vec2 pv) {
		x = pv.x;
		y = pv.y;

	}
	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;

	}
/**
 * Returns a unit vector at the given angle in radians: fromAngle(0) is (1,0).
 */
public static Vec2 fromAngle(double angleRadians)
{
	return new Vec2(Math.cos(angleRadians) , Math.sin(angleRadians));
	
}
public static Vec2 ofRectCenter(Rect srcRect)
{
	return    new Vec2(srcRect.exactCenterX(),srcRect.exactCenterY());
}
public Vec2(float x, float y, long h) {
	this.x = x;
	this.y = y;

}
/**
 * Maps (x,y) to (-y,x): (1,0) becomes (0,1).
 */
public Vec2 perpendicular() {
    
	return  new Vec2(-y,x);
}
public Vec2 project (Vec2 onto) {
    // Computes t = (this·onto)/(onto·onto). Projecting (2,3) onto (1,0) gives t = 2 and the result
    // (2,0); a zero-length onto gives 0/0, so both components are NaN.
    float t = this.dot(onto) / onto.dot(onto);
    return onto.scale(t);
}
	public Vec2 rotate(double deg) {
		// The angle goes straight to Math.cos and Math.sin, so it is taken in radians:
		// rotate(Math.PI/2) turns (1,0) into about (0,1).
		return new Vec2(x * Math.cos(deg) - y * Math.sin(deg), y * Math.cos(deg) + x * Math.sin(deg));
	}
   
   
    
    public boolean isWithin(Vec2 pVector2, double rng) {
        // Tests a square box per axis with strict bounds, not a distance: (0,0) and (0.9,0.9)
        // count as within 1, although they lie about 1.27 apart.
        return Math.abs(pVector2.x - x) < rng && Math.abs(pVector2.y - y) < rng;
    }
    
    public void setFrom(Vec2 pVector2) {
		this.x = pVector2.x;
		this.y = pVector2.y;

	}

	public Vec2 subtractInPlaceXY(float x2, float y2) {
		this.x -= x2;
        this.y -= y2;
        return this;

	}
	public void transformBy(TransformMatrix mTransform) {
        // just for one point
		
		float[] ldata = new float[]{x, y};
		mTransform.mapPoints(ldata);
		x = ldata[0];
		y = ldata[1];

	}
	
	public Vec2 moveInDirection(double rad, double d) {
		return new Vec2(x + d * Math.cos(rad),
        y + d  * Math.sin(rad));
	}
	public Vec2 offset(float vx,float vy){
		return new Vec2(x+vx,y+vy);
	}
	public Vec2 add(Vec2 pVector2) {
		return new Vec2(this.x + pVector2.x, this.y + pVector2.y);
    }
	public Vec2 offsetX(float diffx) {

		return new Vec2(this.x + diffx, this.y);
    }
	public Vec2 offsetY(float diffy) {
        return new Vec2(this.x  , this.y+diffy);
    }
	public Vec2 addInPlaceXY(float vx1, float vy1) {
		x += vx1;
        y += vy1;
        return this;

	}
   
    
    /** Return true if two vectors are the same (within 0.0001 unit in both vertical and horizontal axies) */
    public boolean equals(Object pVect) {
        if (super.equals(pVect)) return true;
        if (pVect instanceof Vec2) {
            Vec2 pVector2 = (Vec2)pVect;
            return Math.abs(pVector2.x - x) < .0001f && Math.abs(pVector2.y - y) < .0001f;
        }else return false;
    }
    public Vec2 addInPlace(Vec2 v) {
       
        x += v.x;
        y += v.y;
        return  this;
    }
    
    /**
	 * Finds the angle from this Vec2 to another.
	 * 
	 * @param pOther
	 *            {Vec2} The other Vec2
	 * @return {Number} The angle in radians
	 */
	public double angleTo(Vec2 pOther) {
		return (double) Math.atan2(pOther.y - y, pOther.x - x);
	}
	public double angle()
	{
		return (double)Math.atan2(y, x);
	}
	public int hashCode()
	{
	 

		int hash = 0;
		 
		// Hash for everything
		hash = hash * 37 + Float.floatToIntBits(x);
		// Mixes the exact bit patterns of x and then y, with 37 as the multiplier.
		hash = hash * 37 + Float.floatToIntBits(y);
		return hash;
	}
    /**
     * Calculating the angle between two vectors. 0 <= angle <= &pi*
     */
    public double angleBetween(Vec2 pVector2) {
        // A zero-length vector makes the cosine 0/0, a NaN that is not below zero, so the result
        // is 0. Rounding that pushes the cosine just past -1 or 1 makes acos return NaN and yields
        // π or 0.
        double cosine = dot(pVector2) / (pVector2.length() * length());
        double newAngle = Math.acos(cosine);
        if (Double.isNaN(newAngle)) {
            return cosine < 0.0 ? Math.PI : 0.0;
        } else {
            return newAngle;
        }
    }

    public Vec2 clone() {
        return new Vec2(this);
    }
    
    public void copyFrom(Vec2 pVector2) {
        x = pVector2.x;
        y = pVector2.y;
    }
    
    /** Take the distance between this vector and another. */
    public double distanceTo(Vec2 pVector2) {
        return Math.hypot(x - pVector2.x, y - pVector2.y);
    }
    
    public double distanceToCenter(Rect box2) {
        // Rect.centerX and centerY are integer centers, unlike the exact centers that ofRectCenter
        // uses: for left 0 and right 3, this uses 1 rather than 1.5.
        return Math.hypot((x - box2.centerX()), y - box2.centerY());
    }

    public float dot(Vec2 pVector2) {
        return x * pVector2.x + y * pVector2.y;
    }

    /** Negates this vector in place */
    public Vec2 negateInPlace() {
     
        x =-x;
        y= -y;
        return this;
    }
  
    public Vec2 interpolate(Vec2 pVector2,double pRatio) {
        // Computes this + (other - this)·ratio. A ratio of 0 gives this and 1 gives the other;
        // from (0,0) to (10,4), a ratio of 0.25 gives (2.5,1).
        Vec2 newVect = new Vec2(pVector2);
        newVect.subtractInPlace(this);
        newVect.scaleInPlace(pRatio);
        newVect.addInPlace(this);
        return newVect;
    }

  

    /** Return the length of this vector. */
    public float length() {
        return (float) Math.hypot(x, y);
    }
    
    public float manhattanDistance(Vec2 pVector2) {
        // From (1,2) to (4,-2), the result is 3 + 4 = 7.
        return Math.abs(x-pVector2.x) + Math.abs(y-pVector2.y);
    }

    public Vec2 midpoint(Vec2 pVector2) {
        return new Vec2(( x + pVector2.x ) / 2, ( y + pVector2.y ) / 2);
    }

    public String toString() {
        return x + "," + y;
    }

    public Vec2 minus(Vec2 v) {
        return new Vec2(this.x - v.x, this.y - v.y);
    }

    public Vec2 subtractInPlace(Vec2 v) {
       
    	x -= v.x;
        y -= v.y;
        return this;
    }

 
    public Vec2 scale(float scl) {
    	return new Vec2(x * scl, y * scl);
    }

    public Vec2 scaleInPlace(double pNumf) {
    	x *= pNumf;
    	y  *= pNumf;
    	return this;
    }

    public Vec2 normalized() {
     
        // Lengths under 0.000001 scale by 0, giving a zero vector instead of dividing by nearly
        // nothing.
        return scale(length()<0.000001f?0:1.0f/ length());
    }

 
    /** Normalize this vector */
    public Vec2 normalizeInPlace() {
    	scaleInPlace(length()<0.000001f?0:1.0f/ length());
        return this;
    }
   


 

}
