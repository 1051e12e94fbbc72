/*
 * A LengthAdjuster subtype that adds no members of its own.
 */
package app.snap3;

class RigidConnector extends LengthAdjuster{
	
}
