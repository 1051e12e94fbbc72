/*
 * Builds a group shape that copies its child set into a new group and exports itself as an SVG
 * group node. The SVG node carries only id, tag and type attributes and no child elements.
 */
package app.shape;

import app.shape2.CompositeShape;
import geometry.CrashLog;
import svg.GroupAttr;
import svg.SvgWriter;

import java.util.HashMap;

/**
 * A group of shapes, written out as an SVG group element.
 */
public class GroupShape extends CompositeShape implements ShapeContainer {


	@Override
	protected CompositeShape createEmptyCopy(HashMap globalLookup) {
		CompositeShape msg2=new GroupShape();
		for(BaseShape child:(java.util.HashSet<BaseShape>)children)
		{
		BaseShape newshape=	child.copy(globalLookup);
		if(newshape==null)
		{
			// A child whose copy comes back null is logged and skipped, so the new group can hold
			// fewer children than this one.
			CrashLog.logStack(getClass().getSimpleName(),"clone shape failed");
			continue;
		}
		msg2.addShape(newshape);
		}
		return msg2;
	}

	@Override
	public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions options) {
		
		SvgWriter.SvgNode attr2=new SvgWriter.SvgNode();
		
		attr2.putAttribute("id",describe());
		attr2.setTag(GroupAttr.TAG);
		attr2.putAttribute(GroupAttr.TYPE,"USERG");
		return attr2;
	
	
}
    

    
}
