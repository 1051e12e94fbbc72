/*
 * Represents a straight two-point shape whose endpoints live in a four-float array (x1, y1, x2,
 * y2). Transforms and setEndpoints edit that array in place. A cached Path built from the points
 * times scale is what gets drawn and handed to callers; every change to the points or to scale
 * rewinds it, and getPath rebuilds it on its next call. findNode keeps the inherited nodes list
 * ordered along the line, using findNodeIndex to place a new node between its neighbours. draw
 * applies the style to the caller's Paint before stroking, and toSvgElement exports an offset SVG
 * line.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.layout.Segment;
import app.shape2.AreaUpdater;
import app.shape2.PointNode;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import com.alsatro.ui.menu.SelectionMenu;
import geometry.Arc;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.TransformMatrix;
import svg.SvgTags;
import svg.SvgWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

public class LineShape extends GraphShape 
{
private Segment  owner;
  private float[] points=null;

public ControlLine connector;
private Path path=null;
 /**
  * Takes its own copy of the points array, along with the style and scale, fresh end nodes, a new
  * ControlLine over the copied endpoints, and a Path copied from the source.
  */
 private LineShape(LineShape  basePointedPath)
  {
	  this.points=(float[]) basePointedPath.points.clone();
	  this.setStyle(basePointedPath.getStyle());
	  this.scale=basePointedPath.scale;
	  createEndNodes();
	  connector=new ControlLine(new ControlPoint(getStart()),new ControlPoint(getStop()),this);
	
	   path=new Path( basePointedPath.path);
  }
  
 
    
	public LineShape( Vec2 pathPoint1, Vec2 pathPoint2 ,Segment s,RawLine el)
    {

     points = new float[]{ pathPoint1.x,pathPoint1.y,pathPoint2.x, pathPoint2.y};

      this.owner=s;
      // When no RawLine is given, style keeps its inherited value; the empty Path is filled on the
      // first getPath call.
      if(el!=null)
    	  style=new StrokeStyle( el.getStyle());
      createEndNodes();
      connector=new ControlLine(new ControlPoint(pathPoint1),new ControlPoint(pathPoint2),this);
      path=new Path();
     
    }
    
	/**
	 * Binary search for the index of the node at, or just before, the given position along the line.
	 * @param borderNodes nodes of the line, in order
	 * @param areaPos2 the position to look up
	 * @return index of the matching or preceding node
	 */
	
	private int findNodeIndex(ArrayList<PointNode> borderNodes, Vec2 areaPos2)
	{
	    // Needs at least one node. Both ends are checked first, so a point at either end never
	    // enters the search.
	    int per=borderNodes.size()-1;
	    
	    if(GeometryUtil.isClose(borderNodes.get(0).getPosition(),areaPos2))
	        return 0;
	    if(GeometryUtil.isClose(borderNodes.get(per).getPosition(),areaPos2))
	        return per;
	    
	    int lastpos=per; int firpos=0; 
	    // firpos and lastpos narrow until they are adjacent, and firpos only ever takes mid values
	    // below lastpos, so firpos + 1 is always a valid index. With 5 nodes, mid is 2, then 3 or
	    // 1, ending on a pair such as (2,3).
	    while(lastpos>=firpos+2)
	    {
	        // (lastpos+firpos)/2 is integer division, so Math.round receives a whole number and
	        // mid is the floor of the midpoint.
	        int mid=Math.round((lastpos+firpos)/2);
	        Vec2 plsss=borderNodes.get(mid).getPosition();
	        if(GeometryUtil.isClose(plsss,areaPos2))
	        {
	             return mid; 
	        }
	        else if(GeometryUtil.isCrossingBounds(areaPos2,plsss,borderNodes.get(lastpos).getPosition()))
	        {
	            firpos=mid;
	        }
	        else lastpos=mid;
	    }
	    return firpos;
	}
	private void drawStroke(Canvas mg,Paint fs)
    {   
		// Multiplies the caller's Paint width in place, so that Paint keeps the scaled width after
		// this call.
		fs.setStrokeWidth(fs.getStrokeWidth()*scale);
    mg.drawPath(getPath(),fs);
     }
	private void invalidatePath()
	{
		path.rewind();
	}
   
    
	
	public void setSize(float lineScale)
	{
		
		this.scale=lineScale;
		invalidatePath();
		}

	@Override
	public void applyTransform(TransformMatrix matrix)
	{
		if(matrix==null)
			return;
		// The superclass transform runs first, then the raw points are mapped and the cached Path
		// is dropped so it is rebuilt from the new coordinates.
		super.applyTransform(matrix);
		matrix.mapPoints(points);
		invalidatePath();
	}

	
	@Override
	public List getPoints() {
		return null;
	}

	
	@Override
	public Path getPath() {

		// The Path is built only when empty, reading the points under the read lock and
		// multiplying them by scale: with scale 2, the endpoint (3,4) becomes (6,8).
		if(path.isEmpty()){
			  lockRead(true);
			  path.moveTo(points[0]*scale,points[1]*scale);
			 
			  path.lineTo(points[2]*scale,points[3]*scale);
		
			  unlockRead();
		}
		return path;
	}




	@Override
	public Object clone() {
		return this.copyShape();
	}
	

	@Override
	public PointNode findNode( Vec2 p1) {
		
		// A point off the line is logged and replaced by nearestPoint's result before any node is
		// made for it.
		if(!GeometryUtil.isNearLine(getStart(), getStop(),p1))
		{

			CrashLog.logStack(getClass().getSimpleName(),"forceNodeInStraightLine on three non-colinear points");
			p1=nearestPoint(p1,1.0f);
				
			}

		
		ArrayList<PointNode> borderNodes=nodes;
		PointNode newPos;
		
		// With fewer than two nodes, the new node is not added to the list; it is only connected
		// to the single existing node, if there is one.
		if(borderNodes.size()<=1)
		{
			CrashLog.logStack(getClass().getSimpleName(),"nodeList size <= 1");

		    newPos=   new PointNode(p1,this);   
		   
			if(nodes.size()<=0)
				return newPos;
			
		    newPos.connect((PointNode) nodes.get(0));
		   
		    
		    return newPos;
		}
	        
		
        int indrep=findNodeIndex(borderNodes,p1);
        PointNode replacedItem=borderNodes.get(indrep);
        
        // A matching node is returned as is. Otherwise, under the read lock, a new node is linked
        // between node indrep and the next one and inserted at indrep + 1 so the list stays
        // ordered along the line. This index exists because the binary search returns less than
        // the last index.
        if(!GeometryUtil.isClose(replacedItem.getPosition(),p1))
        {
        	 this.lockRead(true);
        	 newPos=   new PointNode(  p1,this);
             replacedItem=borderNodes.get(indrep);
             
             int addedIndex=indrep+1;
             
             PointNode nextItem=borderNodes.get(addedIndex);
             PointNode.insertAreaLoop(newPos ,replacedItem,nextItem);
             
             if(!PointNode.isTriangle(newPos,replacedItem, nextItem))
            	 CrashLog.logStack("CompositeShape","insertNodeBetweenTwoNodes failed during forceNodeInStraightLine");

           
             borderNodes.add(addedIndex, newPos);
             unlockRead();
             return newPos;
        }
       
    return replacedItem;

	}
	
	@Override
	public BaseShape copyShape() {
		 
		return new LineShape(this);
	}
	

	public Vec2 getStart() {
		return new Vec2(points[0],points[1]);
	}
	public Vec2 getStop() {

		return new Vec2(points[2],points[3]);
	}


	@Override
	public  Collection getChildren()
	{
		
		
		return Collections.singleton(new Arc(this));
	}
private static	Paint hintPaint=new Paint(){{setColor(Color.RED);}};
	public void  draw(Canvas mg,Paint fs,int drawMode)
    {
		if(points.length<4)return;
		
		StrokeStyle  stylefs=null;
		// drawMode 1 still draws hidden lines, using the selection menu's paint style. Other modes
		// skip hidden lines, and mode 2 first calls drawStroked.
		if(drawMode==1)
		{
			
			stylefs=style.isVisible()?style:SelectionMenu.getPaintStyle();
			
		}
			else
			{
				if(!style.isVisible())
					return;
				stylefs=style;
				if(drawMode==2)
					drawStroked(mg,fs);
					
			} 
			 
			 
       stylefs.applyTo(fs);
       drawStroke(mg,fs);
   
       
       String bname;
// The debug overlay is drawn only when AreaUpdater.verbose is set. It shows node serials and dots,
// the instance number at the scaled midpoint, and each connector end's constraint count. It
// changes the caller's Paint color and text size, and a ConcurrentModificationException just ends
// the overlay.
if(AreaUpdater.verbose)
       try{
    	   
       float nx=(points[0]*scale+points[2]*scale)/2;
       float ny=(points[1]*scale+points[3]*scale)/2;
      
       if(lockRead(false)){
       for(PointNode item:(ArrayList<PointNode>)nodes)
       {
    	   Vec2 posit=item.getPosition();
    	   bname=""+item.serial;
    	   
    	   mg.drawText(bname, posit.x*scale, posit.y*scale, hintPaint);
    	   mg.drawCircle(posit.x*scale, posit.y*scale, 2, hintPaint);
       }
       unlockRead();}
    	  
    	   
    	   
       fs.setStrokeWidth(1.0f);
       bname=""+instanceNumber;
        mg.drawText(bname, nx, ny, fs);
        
       fs.setColor(Color.GREEN);
       
       fs.setTextSize(20);
       bname=""+connector.start.constraintCount();
       mg.drawText(bname, connector.start.getX()-30, connector.start.getY(), fs);
      
       bname=""+connector.end.constraintCount();
       mg.drawText(bname, connector.end.getX()-30, connector.end.getY(), fs);
       }catch( ConcurrentModificationException ex){  
       
       }
       
     }
	
	
	@Override
	public Vec2 nearestPoint(Vec2 areaPos, float searchRadius) {
		
		return GeometryUtil.findIntersectionOnSegment(this, areaPos,true);
	}
	@Override
	public ControlLine getLabel() {
		 return connector;
	}
	/**
	 * Both use the unscaled points. For (0,0) to (3,4), the length is 5 and the angle is
	 * atan2(4,3) ≈ 0.927 radians, within -π to π.
	 */
	public double getLength()
	{
	return(double)Math.hypot(points[2]-points[0],points[3]-points[1]);	   	}
	public double getAngle()
	{
	return (double)Math.atan2(points[3]-points[1],points[2]-points[0]);	
	}
	
	/**
	 * Calls invalidatePath, so the path is rebuilt at the new endpoints when it is next used.
	 */
	public void setEndpoints(Vec2 v1, Vec2 v2) {
		points[0]=v1.x;points[1]=v1.y;
		points[2]=v2.x;points[3]=v2.y;
		invalidatePath();
	}
	@Override
	public Vec2[] getControlPoints() {
		return new Vec2[]{new Vec2(points[0],points[1]),new Vec2(points[2],points[3])};
	}
	@Override
	public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions options)
	{
		// options.width and height are added to each endpoint as offsets: start (10,20) with width
		// 100 and height 50 gives x1 110 and y1 70. Coordinates are not multiplied by scale.
		float dx=options.width;
		float dy=options.height;
		
		
    	SvgWriter.SvgNode item=new SvgWriter.SvgNode(SvgTags.TAG);
    	  item.putAttribute("id",describe());
    	  item.putAttribute(SvgTags.X1,""+(getStart().x+dx));
    	  item.putAttribute(SvgTags.Y1,""+(getStart().y+dy));
    	  item.putAttribute(SvgTags.X2,""+(getStop().x+dx));
    	  item.putAttribute(SvgTags.Y2,""+(getStop().y+dy));
          item.putAttribute(SvgTags.STROKECAP,"round");
    	  SvgWriter.applyStyle(item,getStyle());
    	
    	return item;
	   
 }
	
}
