/*
 * Checked exception that carries only a message; its constructor is package-private.
 */
package svg;

public class SvgException extends Exception{
    SvgException(String message){
        super(message);
    }
}
