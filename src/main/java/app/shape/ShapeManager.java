/*
 * Holds the editor's shape tools: the constructor builds a shape store, linker, snapper and the
 * line, curve, circle and bezier tools over the workspace taken from the AppController. initialize
 * must run after construction and before any event is posted, because it fetches the event bus
 * from the controller and wires each tool to the workspace and bus. The class also tracks the
 * RawLines being drawn in a selection set. When a stroke is forced into a straight line, circle or
 * bezier, it runs the matching tools in a fixed order.
 */
package app.shape;

import android.util.Log;

import app.events.Event;
import app.events.EventManager;
import app.events.IndexedShapeEvent;
import app.events.RawLineCreateEvent;
import app.handlers.CircleHelper;
import app.image.ImageItem;
import app.layout.CurveSmoother;
import app.layout.FilletTool;
import app.layout.PathRouter;
import app.layout.ProfileTracer;
import app.layout.SplitTool;
import app.layout.StrokeSnapper;
import app.shape2.AreaUpdater;
import app.shape2.CompositeShape;
import app.shape2.ShapeContactSync;
import app.shape2.ShapeLinker2;
import app.shape2.ToolSetup;
import app.snap3.AngleUtil;
import app.snap3.PointSnapper;
import app.pelvara.PelvaRa;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import geometry.LineIntersection;
import svg.SvgReader;

import java.util.HashSet;

public class ShapeManager {
	private HashSet selectedShapes=new HashSet();
private AngleUtil selector;
private  AreaUpdater shapeStore;
private EventManager eventBus;
private ShapeLinker2 linker;
private PointSnapper dragger;
private AppController editor;
private ToolSetup builder;
private Workspace model;

private FilletTool straightForcer;
private CurveSmoother polylineForcer;
private StrokeSnapper lineForcer;
private CircleHelper circleHelper;
private SplitTool circleForcer;
private PathRouter bezierForcer;
private ShapeContactSync connectorLayout;
private LineIntersection renderer;

public ShapeManager(AppController ed)
{
	editor=ed;
	model=editor.getEditor();
	shapeStore=new AreaUpdater(model);
	builder=new ToolSetup();

	linker=new ShapeLinker2(shapeStore);
	dragger=new PointSnapper();
	this.selector=new AngleUtil();
	this.straightForcer=new FilletTool(model);
	this.polylineForcer=new CurveSmoother(model);
	this.lineForcer=new StrokeSnapper(model);
	this.circleHelper=new CircleHelper(model);
	circleForcer=new SplitTool(model);
	bezierForcer=new PathRouter(model);
	connectorLayout=new ShapeContactSync(model);
	this.renderer=new LineIntersection(model);
}

public boolean hasSelection()
{
	return !selectedShapes.isEmpty();
}

/**
 * Walks the given shapes recursively. Each CompositeShape goes into selSet and its children are
 * visited; any other shape goes into compset unless isEligible rejects it. For a group holding a
 * line and an image, the group lands in selSet and only the line lands in compset.
 */
public static void collectLeafShapes(HashSet compset,HashSet selSet,BaseShape...allitems)
{
	for(BaseShape child:allitems)
	{

		if(child instanceof CompositeShape)
		{CompositeShape  cp=(CompositeShape) child;
			
			selSet.add(cp);
			
			collectLeafShapes(compset,selSet,(BaseShape[]) cp.getChildren2().toArray(new BaseShape[0]));continue;}
		if(isEligible(child))
			compset.add(child);
	}
}

/**
 * Images and PelvaRa shapes are excluded; every other shape passes.
 */
public static boolean isEligible(BaseShape test) {
	if(test instanceof PelvaRa)return false;
	if(test instanceof ImageItem)return false;
	return true;
}

public void initialize()
{
	eventBus=editor.getTaskQueue();
	builder.setup(model,eventBus );
	linker.init(editor);
	dragger.setView(model);
	circleHelper.attachDocument(model);
	
	connectorLayout.attach(model,eventBus);
	  lineForcer.initServices();
	  polylineForcer.init();
	  straightForcer.bindServices();
	  
	  circleForcer.bindServices();
	  bezierForcer.init();
}
public RawLine createConnector()
{
	RawLine result=new RawLine();
	result.setStyle(model.getPainter());
	ProfileTracer mark=new ProfileTracer(result,model,model.getScaledBaseSize());
	result.setListener(mark);
	// paused takes the value of showGrid at creation time.
	mark.paused=model.showGrid;
	return result;
}
public void releaseConnector(RawLine aline)
{
	selectedShapes.remove(aline);
	// The toolbar hears of a change only when no other line is still selected and the released
	// line's listener produced at least one segment.
	if(selectedShapes.isEmpty() && aline.getListener().getSegments(false).size()>0)
	{
		editor.getToolbar().onDocumentChanged();
	}
}
public void forceBezier(RawLine aline) {
	String n= getClass().getSimpleName();
	Log.d(n,"forceBezier");
	aline.getListener().reset();
bezierForcer.routeAll(aline);

}
public  void forceCircle(RawLine aline)
{
	Log.d(getClass().getSimpleName(),"forceCircle");
	aline.getListener().reset();
	// The split tool runs only when endsTouchLine is false; circle detection runs in both cases.
	if(!circleHelper.endsTouchLine(aline))
	circleForcer.processTrack(aline,true);
	circleHelper.detectCircle(aline,true);
}
public void postIndexedShape(RawLine aline,int id)
{
	selectedShapes.add(aline);
	eventBus.post(new IndexedShapeEvent(id,aline));
}
public void forceStraightLine(RawLine aline) {
	String n= getClass().getSimpleName();
	Log.d(n,"forceStrLine");
	// Each forcing method first resets the line's listener and then runs its tools in the order
	// written here.
	aline.getListener().reset();
	straightForcer.processTrack(aline,true);
	polylineForcer.smoothPaths(aline,true);
	lineForcer.refresh(aline,true);
	
}

public FilletTool getStraightForcer() {
	return straightForcer;
}

public PointSnapper getDragger() {
	return dragger;
}

public SplitTool getCircleForcer() {
	return circleForcer;
}

public CircleHelper getCircleHelper() {
	return circleHelper;
}

public PathRouter getBezierForcer() {
	return bezierForcer;
}

public LineIntersection getRenderer() {
	return renderer;
}

public CurveSmoother getPolylineForcer() {
	return polylineForcer;
}

public ShapeContactSync getConnectorLayout() {
	return connectorLayout;
}

public ShapeLinker2 getLinker() {
	return linker;
}

public StrokeSnapper getLineForcer() {
	return lineForcer;
}

public BaseShape parseShape(byte[] buffer) {
	  
	SvgReader reader=new SvgReader(editor);
	 BaseShape ashape=null;
	 // The bytes are decoded with the platform default charset. Of the parsed shapes, the last one
	 // with no parent is returned. Null comes back if there is none or if parsing throws anything.
	 String data=new String(buffer);
	 try{
	    for(BaseShape sp:reader.parseShapes(data))
	    {
	        if(sp.getParent()==null)    
	        ashape=sp;
	    }
	    }catch(Throwable ex)
	 {
		 return null;
	 }
	return ashape;
}

public void announceCreated(RawLine aline) {
	selectedShapes.add(aline);
	  Event event = new RawLineCreateEvent(aline);
	  event.handled=false;
	  eventBus.post(event);
}


}
