package geometry;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import app.shape.Vec2;

public class TransformMatrix {

    private Matrix matrix;      // Internal representation of matrix state


    //----------------------------------------------------------------------------------------------
    public TransformMatrix(){ matrix = new Matrix(); }
    /**
     * The template's matrix is copied, so later changes to either object do not affect the other.
     */
    public TransformMatrix(TransformMatrix template){ matrix = new Matrix(template.matrix); }


    //----------------------------------------------------------------------------------------------
    // Direct access to the underlying matrix.
    public Matrix getMatrix() { return matrix; }
    public void getValues( float[] values )  { matrix.getValues(values); }


    //----------------------------------------------------------------------------------------------
    // Provide accessor wrappers for many of the native methods available in the Android Matrix API:

    public void invertInto(TransformMatrix result)                                                  { matrix.invert(result.matrix); }
    public void mapPoints( float[] src )                                                            { matrix.mapPoints(src); }
    public void mapPointsTo( float[] src, float[] dst )                                             { matrix.mapPoints(src, dst); }
    public void mapRect( RectF rect )                                                               { matrix.mapRect(rect); }
    public boolean mapRectTo( RectF src, RectF dst )                                                { return matrix.mapRect(src, dst); }
    public void postConcat(TransformMatrix other)                                                   { matrix.postConcat(other.matrix); }
    public void postRotate(float degrees )                                                          { matrix.postRotate(degrees); }
    public void postScale( float sx, float sy )                                                     { matrix.postScale(sx, sy); }
    public void postTranslate(float dx, float dy)                                                   { matrix.postTranslate(dx, dy); }
    public void preConcat(TransformMatrix other)                                                    { matrix.preConcat(other.matrix); }
    public void preRotate(float degrees)                                                            { matrix.preRotate(degrees); }
    public void preScale( float sx, float sy )                                                      { matrix.preScale(sx, sy); }
    public void reset()                                                                             { matrix.reset(); }

    // Lengths are verified first; invalid input is logged instead of being passed on
    public void setPointMapping( float[] src, float[] dst )
    {
        // verify the inputs
        if( src.length != dst.length || src.length < 2 || src.length % 2 != 0 )
            CrashLog.logStack( getClass().getSimpleName(), "setPolyToPoly: length error " );
        // invoke the api
        else matrix.setPolyToPoly( src, 0, dst, 0, src.length / 2 );
    }

    public void setRotation(float degrees)                                                          { matrix.setRotate(degrees); }
    public void setRotationAround(float degrees, float px, float py)                                { matrix.setRotate(degrees, px, py); }
    public void setScaling(float sx, float sy)                                                      { matrix.setScale(sx, sy); }
    public void setScalingAround(float sx, float sy, float px, float py)                            { matrix.setScale(sx, sy, px, py); }
    public void setTranslation(float dx, float dy)                                                  { matrix.setTranslate(dx, dy); }
    public void setValues(float[] values)                                                           { matrix.setValues(values); }


    //----------------------------------------------------------------------------------------------
    // Extended API
    // we provide some convenience functions for using the matrix on Vec2's rather than float arrays
    // the below functions allow defining vector values in the formal object type,
    // and then do the mapping under the hood:

    public void mapPointsInPlace( Vec2... points )
    {
        if( points.length <= 0 ) return;

        float[] src = new float[ points.length * 2 ];
        // Coordinates are packed as x,y pairs to suit the float-array API, and the results are
        // written back into the same Vec2 objects.
        for( int i = 0; i < points.length; i++ ){ src[i * 2] = points[i].x; src[i * 2 + 1] = points[i].y; }
        matrix.mapPoints(src);
        for( int i = 0; i < points.length; i++ ){ points[i].x = src[i * 2]; points[i].y = src[i * 2 + 1]; }
    }

    public void mapVectorsInPlace( Vec2... vectors )
    {
        if( vectors.length <= 0 ) return;

        float[] src = new float[ vectors.length * 2 ];
        for( int i = 0; i < vectors.length; i++ ){ src[i * 2] = vectors[i].x; src[i * 2 + 1] = vectors[i].y; }
        // mapVectors ignores translation, so only rotation, scale and skew affect direction
        // vectors.
        matrix.mapVectors(src);
        for( int i = 0; i < vectors.length; i++ ){ vectors[i].x = src[i * 2]; vectors[i].y = src[i * 2 + 1]; }
    }

    // Android matrices can transform path objects

   // Provides in-place transform of the given path
    public void transformPath( Path path ){ path.transform(matrix); }

    // Similar to above, but instead returns a modified copy of the given path
    public Path copyPathTransformed( Path src )
    {
        Path copy = new Path();
        // addPath with a matrix appends a transformed copy, so src itself stays unchanged.
        copy.addPath(src, matrix);
        return copy;
    }



}//end object TransformMatrix
