package unlimited.core.util;

/**
 * 
 * Based on some beginning values, figure out how many pages are needed including overlaps
 */
public class PageCalculator {

	private int itemCount;
	private int pageSize;
	private int overlap;
	private int stride;
	
	/**
	 * Negative arguments are clamped to 0, and stride to at least 1.
	 */
	public PageCalculator(int itemCount, int pageSize, int overlap, int stride) {
		this.itemCount = itemCount<0 ? 0 : itemCount;
		this.pageSize = pageSize<0 ? 0 : pageSize;
		this.overlap = overlap<0 ? 0 : overlap;
		this.stride = stride<1 ? 1 : stride;
	}
	
	/**
	 * 
	 * @return a ObjectUtil.Pair<Integer,Integer> where the first item is number of pages needed and 
	 * the second item is the number of overlapping chunks
	 */
	public ObjectUtil.Pair<Integer,Integer> computeRange(){
		// Example: 25 items, page size 10, overlap 2, stride 2. That gives 3 pages and 1 chunk,
		// then (3 - 1) * 2 = 4 overlapped items. 4 / (10 - 2) = 0 extra pages, so the result is
		// (3, 1).
		int pageCount = (int) Math.ceil(itemCount / (double) (pageSize<1 ? 1 : pageSize));
		int overlapChunks = overlap==0 ? 0 : pageCount / (stride<1 ? 1 : stride);
		int pagesFactoringOverlap = (pageCount - overlapChunks) * overlap;
		// If overlap is not below pageSize, the divisor is clamped to 1.
		int pagesCoveredByChunks = pagesFactoringOverlap / ((pageSize-overlap)<1 ? 1 : pageSize-overlap);
		int minPageCount = pageCount + pagesCoveredByChunks;
		minPageCount = minPageCount <= 0 ? 1 : minPageCount; // if we don't have a item count just assume at least one page
		// Reported as at least 1 even when overlap is 0.
		int minOverlapChunks = overlapChunks<=0 ? 1 : overlapChunks; 
		return ObjectUtil.pair(minPageCount,minOverlapChunks);
	}
}
