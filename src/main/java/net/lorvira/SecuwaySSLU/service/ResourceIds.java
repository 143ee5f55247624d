/*
 * Groups styleable attribute-id arrays with the index constants that locate each attribute inside
 * its array. Each constant must equal the position of its attribute in the matching array. Reading
 * a value by a constant therefore fetches the attribute the name refers to. Adding, removing or
 * reordering an array entry requires renumbering every following constant.
 */
package net.lorvira.SecuwaySSLU.service;

/**
 * 스타일 속성 리소스 ID 모음.
 */
public final class ResourceIds {

	public final static class Styleable {
		/**
		 * Eleven entries, indexed 0 to 10 by the constants below; for example contentPaddingBottom
		 * sits at position 7, so CardView_contentPaddingBottom is 7.
		 */
		public static final int[] CardView = { R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding, R.attr.contentPadding, R.attr.contentPaddingBottom, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop };

		public static final int CardView_cardBackgroundColor = 0;
		public static final int CardView_cardCornerRadius = 1;
		public static final int CardView_cardElevation = 2;
		public static final int CardView_cardMaxElevation = 3;
		public static final int CardView_cardPreventCornerOverlap = 4;
		public static final int CardView_cardUseCompatPadding = 5;
		public static final int CardView_contentPadding = 6;
		public static final int CardView_contentPaddingBottom = 7;
		public static final int CardView_contentPaddingLeft = 8;
		public static final int CardView_contentPaddingRight = 9;
		public static final int CardView_contentPaddingTop = 10;

		/**
		 * Three entries: certificate at 0, fileTitle at 1, showClear at 2, matching the constants
		 * that follow.
		 */
		public static final int[] FileSelectLayout = { R.attr.certificate, R.attr.fileTitle, R.attr.showClear };

		public static final int FileSelectLayout_certificate = 0;
		public static final int FileSelectLayout_fileTitle = 1;
		public static final int FileSelectLayout_showClear = 2;

		/**
		 * Seventeen entries indexed 0 to 16; for example pstsTextAllCaps is the eleventh element,
		 * so its constant is 10, and pstsUnderlineHeight is last at 16.
		 */
		public static final int[] PagerSlidingTabStrip = { R.attr.pstsDividerColor, R.attr.pstsDividerPadding, R.attr.pstsDividerWidth, R.attr.pstsIndicatorColor, R.attr.pstsIndicatorHeight, R.attr.pstsPaddingMiddle, R.attr.pstsScrollOffset, R.attr.pstsShouldExpand, R.attr.pstsTabBackground, R.attr.pstsTabPaddingLeftRight, R.attr.pstsTextAllCaps, R.attr.pstsTextAlpha, R.attr.pstsTextSelectedAlpha, R.attr.pstsTextSelectedStyle, R.attr.pstsTextStyle, R.attr.pstsUnderlineColor, R.attr.pstsUnderlineHeight };

		public static final int PagerSlidingTabStrip_pstsDividerColor = 0;
		public static final int PagerSlidingTabStrip_pstsDividerPadding = 1;
		public static final int PagerSlidingTabStrip_pstsDividerWidth = 2;
		public static final int PagerSlidingTabStrip_pstsIndicatorColor = 3;
		public static final int PagerSlidingTabStrip_pstsIndicatorHeight = 4;
		public static final int PagerSlidingTabStrip_pstsPaddingMiddle = 5;
		public static final int PagerSlidingTabStrip_pstsScrollOffset = 6;
		public static final int PagerSlidingTabStrip_pstsShouldExpand = 7;
		public static final int PagerSlidingTabStrip_pstsTabBackground = 8;
		public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight = 9;
		public static final int PagerSlidingTabStrip_pstsTextAllCaps = 10;
		public static final int PagerSlidingTabStrip_pstsTextAlpha = 11;
		public static final int PagerSlidingTabStrip_pstsTextSelectedAlpha = 12;
		public static final int PagerSlidingTabStrip_pstsTextSelectedStyle = 13;
		public static final int PagerSlidingTabStrip_pstsTextStyle = 14;
		public static final int PagerSlidingTabStrip_pstsUnderlineColor = 15;
		public static final int PagerSlidingTabStrip_pstsUnderlineHeight = 16;
	}

}
