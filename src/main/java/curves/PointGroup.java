package curves;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.layout.Segment;
import app.shape.RawLine;
import app.shape.Vec2;

public class PointGroup
{
	// Holds groups of Segments during Path fitting.
	private LinkedList segments;
	// Sampled points of every Segment we hold.
	List<Vec2> points;

	Vec2 startTangent;
	// Points from the group's end back into the group
	Vec2 endTangent;
	// Holds the path index of every point in points.
	LinkedList<Integer> indices;
	private RawLine path;
	private double length;
	
	private PointGroup(Segment seed)
	{
		this.segments = new LinkedList();
		this.path = seed.line;
		this.length = 0;
		this.addSegment(seed);
	}
	
	private void addSegment(Segment segment)
	{
		this.segments.add(segment);
		// length sums segment winding, so it measures turning, not distance.
		this.length += segment.winding;
	}
	
	public static List groupSegments(List paths, double threshold)
	{
		return new GroupMerger(paths, threshold).mergeAll();
	}

	private void absorb(PointGroup prev) {
		if (this.getStartIndex() < prev.getStartIndex()) {
			// The earlier group's segments must come first so that getStartIndex and getEndIndex
			// read the first and last segments correctly.
			this.segments.addAll(prev.segments);
		}
		else {
			prev.segments.addAll(this.segments);
			this.segments = prev.segments;
		}
		this.length += prev.length;
	}
	
	private boolean startsAtCorner()
	{
		return ((Segment)this.segments.getFirst()).smooth || ((Segment)this.segments.getFirst()).highlighted;
	}
	
	private boolean endsAtCorner()
	{
		return ((Segment)this.segments.getLast()).visible || ((Segment)this.segments.getLast()).hidden;
	}

	public void computeSamples() {
		float baseTolerance =
				path.getListener().getScaledWidth() / 6;
		PointSampler sampler = new PointSampler(baseTolerance, path);

		this.points = sampler.sampleRange(getStartIndex(), getEndIndex());
		this.indices = sampler.indices;
	}

	int getStartIndex() {
		return ((Segment)this.segments.getFirst()).startIndex;
	}

	Vec2 getStartTangent() {
		return startTangent;
	}

	double getLength() {
		return this.length;
	}

	int getEndIndex() {
		return ((Segment)this.segments.getLast()).endIndex;
	}

	Vec2 getEndTangent() {
		return endTangent;
	}
	
	long getTimeSpan()
	{
		return this.path.getTimeAt(this.getEndIndex()) - this.path.getTimeAt(this.getStartIndex());
	}
	
	static class GroupMerger
	{
		List input;
		List<PointGroup> groups = new ArrayList<>();
		double threshold;
		int index = 0;

		public GroupMerger(List input, double threshold) {
			this.input = input;
			this.threshold = threshold;
			for (Segment segment : (List<Segment>) input) {
				this.groups.add(new PointGroup(segment));
			}
		}

		List mergeAll() {
			for (index = 0; index < groups.size(); index++) {
				// Only merge groups whose length is at most the threshold
				// and that have at least one neighbour.
				if (groups.get(index).length > threshold) {
					continue;
				} else if (index - 1 < 0 && index >= groups.size() - 1) {
					continue;
				}
				// Prefer merging with the smaller neighbour.
				if (shouldSkip()) {
					if (!mergeWithPrevious()) {
						mergeWithNext();
					}
				} else {
					// With the smaller neighbour on the right, or no left neighbour, a merge
					// forward is tried first, and a merge backward is tried only if that fails.
					if (!mergeWithNext()) {
						mergeWithPrevious();
					}
				}
			}
			return groups;
		}

		boolean mergeWithPrevious()
		{
			if(index - 1 < 0)
			{
				return false;
			}
			if(groups.get(index).startsAtCorner())
			{
				return false;
			}
			groups.get(index - 1).absorb(groups.get(index));
			// After the removal, the next group shifts into index, so index is decremented and
			// the loop's increment visits it.
			groups.remove(index);
			index -= 1;
			return true;
		}

		boolean shouldSkip()
		{
			if(index - 1 < 0)
			{
				return false;
			}
			if(index >= groups.size() - 1)
			{
				return true;
			}
			return groups.get(index - 1).length < groups.get(index + 1).length;
		}

		boolean mergeWithNext()
		{
			if(index >= groups.size() - 1)
			{
				return false;
			}
			if(groups.get(index).endsAtCorner())
			{
				return false;
			}
			groups.get(index + 1).absorb(groups.get(index));
			// We continue the loop after with the group we absorbed into, so we should
			// do another iteration with it.
			groups.remove(index);
			// The merged group moves into this index, so index is decremented and the for loop
			// visits it again, in case it is still short.
			index -= 1;
			return true;
		}
	}

}
