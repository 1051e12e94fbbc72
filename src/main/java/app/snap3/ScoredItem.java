package app.snap3;

import java.util.Comparator;

/**
 * NaN scores sort last. With compareTo, distinct items never compare equal, even with equal scores,
 * so sorted sets keep duplicates; BY_SCORE, which lists are sorted by, compares equal scores as 0.
 */
public abstract class ScoredItem implements Comparable{
	public static Comparator BY_SCORE = new Comparator(){
		public int compareScore(ScoredItem s1, ScoredItem s2){
			return Double.compare(s1.score, s2.score);
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareScore((ScoredItem)arg0, (ScoredItem)arg1);
		}
	};
	
	public abstract ControlPoint.MergeState stateFor(ControlPoint cp, Connectable ctrLine);
	
	public double score;
	
	public int compareScore(ScoredItem item){
		if (this == item) return 0;
		if (Double.isNaN(score)) return 1;
		if (Double.isNaN(item.score)) return -1; 
		if (score < item.score) return -1;
		return 1;
	}
	
	
	@Override
	public int compareTo(Object o) {
		return compareScore((ScoredItem)o);
	}
}
