/*
 * Text helpers for SvgReader that pull floats out of SVG number lists and build point lists,
 * transforms and font choices from them. parseNumbers is the shared tokenizer: parsePoints pairs
 * its output, parseMatrix reorders it into a 3x3 affine matrix through toMatrix, and parseRotate
 * returns it raw. Failures surface as SvgException from parseNumbers and as null from the other
 * parsers.
 */
package svg;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.editor.FontItem;
import app.editor.FontManager;
import app.shape.Vec2;
import geometry.TransformMatrix;

abstract class SvgUtil {
	/**
	 * Scans once, treating digits, '.', signs and e/E as number characters and all else as
	 * separators. A sign not after an exponent letter starts a new number, so "10-5" gives {10,
	 * -5} while "1e-5" stays one value. Text that parseFloat rejects, such as "1.2.3", throws
	 * SvgException, and empty text gives an empty array.
	 */
	static public Float[] parseNumbers(String text) throws SvgException {
		List<Float> list = new ArrayList<Float>();

		char[] ary = text.toCharArray();
		int start = 0;
		char c = 0;
		boolean fetchFloat = false;

		for (int i = 0; i < ary.length; i++) {
			c = ary[i];

			if ((c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-'
					|| c == 'E' || c == 'e') {
				if (fetchFloat && (c == '+' || c == '-')
						&& ary[i - 1] != 'e' && ary[i - 1] != 'E') {
					// a sign not following an exponent starts a new number
					list.add(parseNumber(text.substring(start, i)));
					start = i;
				}
				if (!fetchFloat) {
					start = i;
					fetchFloat = true;
				}
			} else {
				if (fetchFloat) {
					list.add(parseNumber(text.substring(start, i)));
					fetchFloat = false;
				}
			}
		}

		// The loop flushes a number only at a separator, so a number ending the text is added
		// here.
		if ((c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-'
				|| c == 'E' || c == 'e') {
			String numberString = text.substring(start, ary.length);
			try {
				list.add(Float.parseFloat(numberString));
			} catch (Exception e) {
				Log.e("SVGUtil", "Parse float number failed. for "
						+ numberString);
				throw new SvgException("Convert string to float failed "
						+ numberString);
			}
		}

		return list.toArray(new Float[0]);
	}

	private static Float parseNumber(String numberString) throws SvgException {
		try {
			return Float.parseFloat(numberString);
		} catch (Exception e) {
			throw new SvgException("Convert string to float failed "
					+ numberString);
		}
	}
	
	static public FontItem resolveFont(Element textElement, FontManager reg) {
		String fontName = textElement.getAttribute(
				TextAttr.FONT_FAMILY.toString()).trim();
		String tag = textElement.getAttribute(
				TextAttr.FONT_NAME.toString()).trim();
		// find the font in its family group first
		FontItem font = null;
		// The family name is lowered before lookup, but the font name must match exactly, case
		// included.
		FontItem.FontGroup group = reg.getFamily(fontName.toLowerCase());
		if (group != null) {
			for (FontItem item : (List<FontItem>) group.getFonts()) {
				if (item.getName().equals(tag)) {
					font = item;
					break;
				}
			}
		}
		
		if (font == null) {
			// predefined font not found, we still can use
			// a default font as replacement.
			font = reg.findFont("Default", "Regular");
		}
		
		return font;
	}

	/**
	 * Reads the numbers between the matrix keyword and the next ')'; returns null if either is
	 * missing, a number is malformed, or there are not 6 or 9 values.
	 */
	static public TransformMatrix parseMatrix(String transformString) {
		// read the transform atributes
		int start = transformString
				.indexOf(TransformAttr.MATRIX.toString());
		if (start == -1)
			return null;

		start += TransformAttr.MATRIX.toString().length();
		int end = transformString.indexOf(')', start);
		if (end == -1)
			return null;

		transformString = transformString.substring(start, end);
		Float[] values;
		try {
			values = parseNumbers(transformString);
			if (values.length == 6 || values.length == 9) {
				// fine, but we only support 6 now
			} else {
				throw new SvgException("There should be 6 or 9 points in SVG");
			}
		} catch (SvgException e) {
			Log.e("SVGUtil", Log.getStackTraceString(e));
			return null;
		}

		float[] out = new float[values.length];
		for (int i = 0; i < out.length; i++)
			out[i] = values[i];

		// For matrix(a b c d e f) this yields the rows [a c e], [b d f], [0 0 1]; with nine
		// values, only the first six are used.
		out = toMatrix(out, false);

		TransformMatrix matrix = new TransformMatrix();
		matrix.setValues(out);

		return matrix;
	}

	/**
	 * Returns the numbers after the rotate keyword up to the next ')', or null when either is
	 * missing or a number is malformed.
	 */
	static public Float[] parseRotate(String transformString) {

		// read the transform atributes
		int start = transformString.indexOf(TransformAttr.ROTATE.toString());
		if (start == -1)
			return null;

		start += TransformAttr.MATRIX.toString().length();
		int end = transformString.indexOf(')', start);
		if (end == -1)
			return null;

		transformString = transformString.substring(start, end);
		Float[] values;
		try {
			values = parseNumbers(transformString);
		} catch (SvgException e) {
			// no idea, not a number
			return null;
		}

		return values;
	}

	/**
	 * Pairs consecutive numbers, so "1,2 3,4" gives (1,2) and (3,4); an odd count or a malformed
	 * number returns null.
	 */
	static public Vec2[] parsePoints(String pointVector) {
		Float[] numbers = null;
		try {
			numbers = parseNumbers(pointVector);
		} catch (SvgException e) {
			e.printStackTrace();
			return null;
		}

		if (numbers.length % 2 != 0)
			return null;

		List<Vec2> list = new ArrayList<Vec2>();
		for (int i = 0; i < numbers.length;) {
			list.add(new Vec2(numbers[i++], numbers[i++]));
		}

		return list.toArray(new Vec2[] {});
	}
	
	/**
	 * Needs at least six values. With isSerial false, SVG order a b c d e f becomes a row-major
	 * 3x3 array. With isSerial true, row-major a c e b d f becomes a b c d e f.
	 */
	static public float[] toMatrix(float[] rawArray, boolean isSerial) {
		float[] result;
		if (isSerial) {
			// arrangement:
			// 0 3 1 4 2 5

			result = new float[6];
			result[0] = rawArray[0];
			result[1] = rawArray[3];
			result[2] = rawArray[1];
			result[3] = rawArray[4];
			result[4] = rawArray[2];
			result[5] = rawArray[5];
		} else {
			result = new float[9];
			result[0] = rawArray[0];
			result[3] = rawArray[1];
			result[1] = rawArray[2];
			result[4] = rawArray[3];
			result[2] = rawArray[4];
			result[5] = rawArray[5];
			result[6] = 0;
			result[7] = 0;
			result[8] = 1;
		}

		return result;
	}
}
