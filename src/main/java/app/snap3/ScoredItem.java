package app.snap3;

import java.util.Comparator;

/**
 * NaN scores sort last. Distinct items never compare equal, even with equal scores, so sorted sets
 * keep duplicates.
 */
public abstract class ScoredItem implements Comparable{
	public static Comparator BY_SCORE = new Comparator(){
		public int compareScore(ScoredItem s1, ScoredItem s2){
			if (s1 == s2) return 0;
			
			if (Double.isNaN(s1.score)) return 1;
			if (Double.isNaN(s2.score)) return -1; 
			if (s1.score < s2.score) return -1;
			return 1;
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
