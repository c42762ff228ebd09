/*
 * Keeps a list of rectangles with inclusive edges that mark screen regions, plus static helpers
 * for merging, containment, overlap, intersection, splitting and area. A rect counts as null when
 * its top is -1, so real coordinates are expected to be non-negative. Add, Sub and Join change the
 * list. They use a cost model based on pixel count plus a per-row overhead to decide between
 * merging and splitting. Add and Join store the caller's Rect object itself, and Add may enlarge
 * it, so a Rect should not be reused after it is passed in.
 */
package com.telverel.screenmirroring.wps;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RectAlgebra {
	public RectAlgebra() {
		m_listRect = new ArrayList<Rect>();
	}
		
	/**
	 * Only top changes; the other fields keep their old values until MergeRect overwrites them
	 * when it fills a null rect.
	 */
	public static void SetRectNull(Rect rectSet) {
		rectSet.top = -1;	// set top to -1 as setting the rect to NULL.
		return;
	}

	public static boolean IsNullRect(Rect rectCheck) {
		return (-1 == rectCheck.top);	// test if top is -1
	}

	/**
	 * Grows referRect in place to the bounding box of both rects. Callers here test toMergeRect
	 * with IsNullRect first, because a top of -1 would otherwise be merged as a real edge.
	 */
	public static void MergeRect(Rect referRect, Rect toMergeRect) {
		if (IsNullRect(referRect)) {	// referRect is null rect, set it as toMergeRect
			referRect.left = toMergeRect.left;
			referRect.top = toMergeRect.top;
			referRect.right = toMergeRect.right;
			referRect.bottom = toMergeRect.bottom;
		} else {
			// referRect is not null rect, extend it accordingly.
			if (toMergeRect.left < referRect.left) {
				referRect.left = toMergeRect.left;
			}
			if (toMergeRect.top < referRect.top) {
				referRect.top = toMergeRect.top;
			}
			if (toMergeRect.right > referRect.right) {
				referRect.right = toMergeRect.right;
			}
			if (toMergeRect.bottom > referRect.bottom) {
				referRect.bottom = toMergeRect.bottom;
			}
		}
	}

	public static boolean IsSubsetRect(Rect rectSmall, Rect rectBig) {
		return ((rectSmall.left >= rectBig.left)
				&& (rectSmall.top >= rectBig.top)
				&& (rectSmall.right <= rectBig.right)
				&& (rectSmall.bottom <= rectBig.bottom));
	}

	// Rect edges are inclusive on all sides.
	public static boolean IsRectOverlap(Rect rect1, Rect rect2) {
		// Two ranges overlap when either start lies inside the other range. Because edges are
		// inclusive, x 0..5 and 5..9 overlap, while 0..4 and 5..9 do not.
		boolean bOverlap_x = (IsValueInRange(rect1.left, rect2.left, rect2.right) || IsValueInRange(rect2.left, rect1.left, rect1.right));
		boolean bOverlap_y = (IsValueInRange(rect1.top, rect2.top, rect2.bottom) || IsValueInRange(rect2.top, rect1.top, rect1.bottom));

		return (bOverlap_x && bOverlap_y);
	}

	/*
	 * GiveRect = BaseRect - SubRect
	 */
	class SplitRectResult {
		Rect rectTop = new Rect();
		Rect rectRight = new Rect();
		Rect rectBottom = new Rect();
		Rect rectLeft = new Rect();
	}

	/**
	 * Splits rectBase minus rectSub into up to four pieces. Top and bottom bands span the full
	 * base width; left and right bands span only the rows both rects share. Example: base
	 * (0,0)-(9,9) minus (3,3)-(5,5) gives top rows 0..2, bottom rows 6..9, and columns 0..2 and
	 * 6..9 on rows 3..5. A piece is nulled when its rectSub edge falls outside the base range.
	 */
	public static void SubBySplitRect(Rect rectBase, Rect rectSub,
			SplitRectResult splitRectResult) {
		if (IsValueInRange(rectSub.top, rectBase.top + 1, rectBase.bottom)) {
			splitRectResult.rectTop.top = rectBase.top;
			splitRectResult.rectTop.bottom = rectSub.top - 1;
			splitRectResult.rectTop.left = rectBase.left;
			splitRectResult.rectTop.right = rectBase.right;
		} else {
			SetRectNull(splitRectResult.rectTop);
		}

		if (IsValueInRange(rectSub.bottom, rectBase.top, rectBase.bottom - 1)) {
			splitRectResult.rectBottom.top = rectSub.bottom + 1;
			splitRectResult.rectBottom.bottom = rectBase.bottom;
			splitRectResult.rectBottom.left = rectBase.left;
			splitRectResult.rectBottom.right = rectBase.right;
		} else {
			SetRectNull(splitRectResult.rectBottom);
		}

		if (IsValueInRange(rectSub.left, rectBase.left + 1, rectBase.right)) {
			splitRectResult.rectLeft.top = Math.max(rectBase.top, rectSub.top);
			splitRectResult.rectLeft.bottom = Math.min(rectBase.bottom,
					rectSub.bottom);
			splitRectResult.rectLeft.left = rectBase.left;
			splitRectResult.rectLeft.right = rectSub.left - 1;
		} else {
			SetRectNull(splitRectResult.rectLeft);
		}

		if (IsValueInRange(rectSub.right, rectBase.left, rectBase.right - 1)) {
			splitRectResult.rectRight.top = Math.max(rectBase.top, rectSub.top);
			splitRectResult.rectRight.bottom = Math.min(rectBase.bottom,
					rectSub.bottom);
			splitRectResult.rectRight.left = rectSub.right + 1;
			splitRectResult.rectRight.right = rectBase.right;
		} else {
			SetRectNull(splitRectResult.rectRight);
		}
	}

	/**
	 * Writes the intersection into rectOut, taking the larger left/top and the smaller
	 * right/bottom. When both checks for one edge pass, the two values are equal. With no overlap,
	 * rectOut is untouched and false is returned.
	 */
	public static boolean OverlapRects(Rect rectOut, Rect rect1, Rect rect2) {
		if (!IsRectOverlap(rect1, rect2)) {
			return false;
		}

		if (IsValueInRange(rect1.left, rect2.left, rect2.right)) {
			rectOut.left = rect1.left;
		}

		if (IsValueInRange(rect2.left, rect1.left, rect1.right)) {
			rectOut.left = rect2.left;
		}

		if (IsValueInRange(rect1.top, rect2.top, rect2.bottom)) {
			rectOut.top = rect1.top;
		}

		if (IsValueInRange(rect2.top, rect1.top, rect1.bottom)) {
			rectOut.top = rect2.top;
		}

		if (IsValueInRange(rect1.right, rect2.left, rect2.right)) {
			rectOut.right = rect1.right;
		}

		if (IsValueInRange(rect2.right, rect1.left, rect1.right)) {
			rectOut.right = rect2.right;
		}

		if (IsValueInRange(rect1.bottom, rect2.top, rect2.bottom)) {
			rectOut.bottom = rect1.bottom;
		}

		if (IsValueInRange(rect2.bottom, rect1.top, rect1.bottom)) {
			rectOut.bottom = rect2.bottom;
		}

		return true;
	}

	// 矩形面積
	public static int Area(Rect rect) {
		// With inclusive edges, (0,0)-(9,9) has area 10 * 10 = 100.
		return ((rect.bottom - rect.top + 1) * (rect.right - rect.left + 1));
	}

	/**
	 * RectCost adds this width divided by 128 to every row as overhead; the default 1024 adds 8.
	 */
	public void SetFrameBufWidth(int nBufferWidth) {
		m_nFrameBufWidth = nBufferWidth;
	}

	/**
	 * Skips rectMark if an existing rect contains it, and removes existing rects that rectMark
	 * contains. Otherwise it merges into rectMark any rect whose merged cost beats keeping both.
	 * The scan restarts after each merge, because the grown rectMark may now contain, or be worth
	 * merging with, rects already passed.
	 */
	public void Add(Rect rectMark) {
		for (ListIterator<Rect> iter = m_listRect.listIterator(0); iter
				.hasNext();) {
			Rect rect = iter.next();
			if (IsSubsetRect(rectMark, rect)) // already marked, skip it
			{
				return;
			} else if (IsSubsetRect(rect, rectMark)) // erase included items
			{
				iter.remove();
			} else // merge-able or not
			{
				// Example with width 1024: (0,0)-(9,9) and (10,0)-(19,9) each cost 100 pixels and
				// 10*(10+8) = 180. Kept separate they cost 400 and 720. Merged into (0,0)-(19,9)
				// they cost 200 and 280, and 200/400 * 280/720 ≈ 0.19, so they merge.
				if (MergedCost(rectMark, rect).lessThan(
						SeparatedCost(rectMark, rect))) // 合併传送比较有利，修改它自己
				{
					MergeRect(rectMark, rect);
					iter.remove(); // erase original, re-do it
					iter = m_listRect.listIterator(0); // Restart
				}
			}
		}
		m_listRect.add(rectMark);
	}

	/**
	 * Removes rectUnmark from each overlapping rect. Contained rects are deleted. Others are split
	 * when the pieces cost less than the whole; otherwise they shrink in place to the bounding box
	 * of the pieces. Pieces inserted through the iterator go before its cursor, so this pass does
	 * not revisit them.
	 */
	public void Sub(Rect rectUnmark) {
		for (ListIterator<Rect> iter = m_listRect.listIterator(0); iter
				.hasNext();) {
			Rect rect = iter.next();
			SplitRectResult split_result = new SplitRectResult();

			if (!IsRectOverlap(rect, rectUnmark)) {
				continue;
			} else if (IsSubsetRect(rect, rectUnmark)) {
				iter.remove();
				continue;
			} else {
				SubBySplitRect(rect, rectUnmark, split_result);
				// 用参考方块拆分当前方块，并消除 null子方块取消传
				if (SeparatedCost(split_result).lessThan(RectCost(rect))) {
					// 拆分后传送耗费比较少，所以就做拆分
					iter.remove();
					if (!IsNullRect(split_result.rectTop))
						iter.add(split_result.rectTop);
					if (!IsNullRect(split_result.rectLeft))
						iter.add(split_result.rectLeft);
					if (!IsNullRect(split_result.rectRight))
						iter.add(split_result.rectRight);
					if (!IsNullRect(split_result.rectBottom))
						iter.add(split_result.rectBottom);
				} else {
					// 拆分后传送耗费变大了，所以不做拆分，合并
					SetRectNull(rect);
					if (!IsNullRect(split_result.rectTop))
						MergeRect(rect, split_result.rectTop);
					if (!IsNullRect(split_result.rectLeft))
						MergeRect(rect, split_result.rectLeft);
					if (!IsNullRect(split_result.rectRight))
						MergeRect(rect, split_result.rectRight);
					if (!IsNullRect(split_result.rectBottom))
						MergeRect(rect, split_result.rectBottom);
				}
			}
		}
	}

	/**
	 * Unlike Add, Join carves rectMark out of every overlapping rect, always splitting regardless
	 * of cost, and then appends it. The list therefore ends with no rect overlapping rectMark.
	 */
	public void Join(Rect rectMark) {
		SplitRectResult split_result = new SplitRectResult();
		ListIterator<Rect> iter = m_listRect.listIterator(0);
		for (; iter.hasNext();) {
			Rect rect = iter.next();

			if (IsSubsetRect(rectMark, rect)) // already marked, skip it
			{
				return;
			} else if (IsSubsetRect(rect, rectMark)) // erase included items
			{
				iter.remove();
			}
		}

		for (iter = m_listRect.listIterator(0); iter.hasNext();) {
			Rect rect = iter.next();
			if (IsRectOverlap(rectMark, rect)) {
				split_result = new SplitRectResult();
				SubBySplitRect(rect, rectMark, split_result);
				// 用参考方块拆分当前方块，并消除 null子方块
				iter.remove();
				if (!IsNullRect(split_result.rectTop))
					iter.add(split_result.rectTop);
				if (!IsNullRect(split_result.rectLeft))
					iter.add(split_result.rectLeft);
				if (!IsNullRect(split_result.rectRight))
					iter.add(split_result.rectRight);
				if (!IsNullRect(split_result.rectBottom))
					iter.add(split_result.rectBottom);
			}
		}
		m_listRect.add(rectMark);
	}

	public void Clear() {
		m_listRect.clear();
	}

	/**
	 * Returns the live list, not a copy; final only blocks overriding, so callers can still change
	 * the list.
	 */
	public final List<Rect> GetRectList() {
		return m_listRect;
	}

	private List<Rect> m_listRect;
	private int m_nFrameBufWidth = 1024;

	public static boolean IsValueInRange(int nCheckValue, int nValueFrom,
			int nValueTo) {
		return (nValueFrom <= nCheckValue) && (nCheckValue <= nValueTo);
	}

	private class CostValue {
		int nTransCost = 0;
		int nShowCost = 0;

		/**
		 * Compares the product of the two ratios with 1, so one cost can offset the other. For
		 * example, half the pixels at 1.5 times the row cost gives 0.75, which counts as less.
		 */
		boolean lessThan(CostValue costRight) {
			float fAverageCost = ((float) nTransCost / (float) costRight.nTransCost);
			fAverageCost = fAverageCost * nShowCost / costRight.nShowCost;
			return (fAverageCost < 1.0f);
		}
	}

	private CostValue RectCost(Rect rect) {
		CostValue costValue = new CostValue();
		int nWidth = rect.right - rect.left + 1;
		int nHeight = rect.bottom - rect.top + 1;
		costValue.nTransCost = nWidth * nHeight;
		// Each row pays its width plus a fixed m_nFrameBufWidth / 128, so many short rows cost
		// more than fewer long rows of equal area.
		costValue.nShowCost = nHeight * (nWidth + m_nFrameBufWidth / 128);
		return costValue;
	}

	/**
	 * MergeRect works in place, so the union is built on a copy of rectReferMark.
	 */
	private CostValue MergedCost(Rect rectReferMark, Rect rectOld) {
		Rect rectMerged = new Rect(rectReferMark);
		MergeRect(rectMerged, rectOld);
		return RectCost(rectMerged);
	}

	private CostValue SeparatedCost(Rect rect_1, Rect rect_2) {
		CostValue costTtal = new CostValue();
		CostValue singleCost_1 = RectCost(rect_1);
		CostValue singleCost_2 = RectCost(rect_2);

		// Doubling the sum matches the piece-count factor of the SplitRectResult overload, for two
		// pieces.
		costTtal.nTransCost = (singleCost_1.nTransCost + singleCost_2.nTransCost) * 2;
		costTtal.nShowCost = (singleCost_1.nShowCost + singleCost_2.nShowCost) * 2;

		return costTtal;
	}

	private CostValue SeparatedCost(SplitRectResult split_result) {
		CostValue costTtal = new CostValue();
		CostValue singleCost = new CostValue();
		int nCount = 0;
		if (!IsNullRect(split_result.rectTop)) {
			singleCost = RectCost(split_result.rectTop);
			costTtal.nTransCost += singleCost.nTransCost;
			costTtal.nShowCost += singleCost.nShowCost;
			nCount++;
		}
		if (!IsNullRect(split_result.rectLeft)) {
			singleCost = RectCost(split_result.rectLeft);
			costTtal.nTransCost += singleCost.nTransCost;
			costTtal.nShowCost += singleCost.nShowCost;
			nCount++;
		}
		if (!IsNullRect(split_result.rectRight)) {
			singleCost = RectCost(split_result.rectRight);
			costTtal.nTransCost += singleCost.nTransCost;
			costTtal.nShowCost += singleCost.nShowCost;
			nCount++;
		}
		if (!IsNullRect(split_result.rectBottom)) {
			singleCost = RectCost(split_result.rectBottom);
			costTtal.nTransCost += singleCost.nTransCost;
			costTtal.nShowCost += singleCost.nShowCost;
			nCount++;
		}
		// Totals are multiplied by the number of non-null pieces, so a four-way split costs four
		// times its summed cost.
		costTtal.nTransCost *= nCount;
		costTtal.nShowCost *= nCount;
		return costTtal;
	}
}
