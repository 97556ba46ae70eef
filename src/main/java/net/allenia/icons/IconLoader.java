/*
 * Maps a position to one of three parallel tables of drawable resource IDs (the iconIds,
 * altIconIds and lockIconIds arrays) and loads images for a position. Each table holds 144
 * per-position entries (index 0 to 143) followed by DrawableIds.p_trial_expired at index 144, so
 * all three are 145 long and share the same index range. The image loaders loadIcon and
 * loadDrawable both go through getAltIconId, so they read altIconIds. Only loadIcon can add a
 * grayscale pass, done by toGrayscale. Every lookup indexes an array directly, so a position below
 * 0 or above 144 throws ArrayIndexOutOfBoundsException.
 */
package net.allenia.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class IconLoader {
	/**
	 * Indexed by position and read only by getIconId; the trailing p_trial_expired entry makes
	 * position 144 resolve to it instead of a p_ entry.
	 */
	private static final int[] iconIds = new int[] {
			DrawableIds.p_0, DrawableIds.p_1, DrawableIds.p_2, DrawableIds.p_3, DrawableIds.p_4, DrawableIds.p_5,
			DrawableIds.p_6, DrawableIds.p_7, DrawableIds.p_8, DrawableIds.p_9, DrawableIds.p_10, DrawableIds.p_11,
			DrawableIds.p_12, DrawableIds.p_13, DrawableIds.p_14, DrawableIds.p_15, DrawableIds.p_16, DrawableIds.p_17,
			DrawableIds.p_18, DrawableIds.p_19, DrawableIds.p_20, DrawableIds.p_21, DrawableIds.p_22, DrawableIds.p_23,
			DrawableIds.p_24, DrawableIds.p_25, DrawableIds.p_26, DrawableIds.p_27, DrawableIds.p_28, DrawableIds.p_29,
			DrawableIds.p_30, DrawableIds.p_31, DrawableIds.p_32, DrawableIds.p_33, DrawableIds.p_34, DrawableIds.p_35,
			DrawableIds.p_36, DrawableIds.p_37, DrawableIds.p_38, DrawableIds.p_39, DrawableIds.p_40, DrawableIds.p_41,
			DrawableIds.p_42, DrawableIds.p_43, DrawableIds.p_44, DrawableIds.p_45, DrawableIds.p_46, DrawableIds.p_47,
			DrawableIds.p_48, DrawableIds.p_49, DrawableIds.p_50, DrawableIds.p_51, DrawableIds.p_52, DrawableIds.p_53,
			DrawableIds.p_54, DrawableIds.p_55, DrawableIds.p_56, DrawableIds.p_57, DrawableIds.p_58, DrawableIds.p_59,
			DrawableIds.p_60, DrawableIds.p_61, DrawableIds.p_62, DrawableIds.p_63, DrawableIds.p_64, DrawableIds.p_65,
			DrawableIds.p_66, DrawableIds.p_67, DrawableIds.p_68, DrawableIds.p_69, DrawableIds.p_70, DrawableIds.p_71,
			DrawableIds.p_72, DrawableIds.p_73, DrawableIds.p_74, DrawableIds.p_75, DrawableIds.p_76, DrawableIds.p_77,
			DrawableIds.p_78, DrawableIds.p_79, DrawableIds.p_80, DrawableIds.p_81, DrawableIds.p_82, DrawableIds.p_83,
			DrawableIds.p_84, DrawableIds.p_85, DrawableIds.p_86, DrawableIds.p_87, DrawableIds.p_88, DrawableIds.p_89,
			DrawableIds.p_90, DrawableIds.p_91, DrawableIds.p_92, DrawableIds.p_93, DrawableIds.p_94, DrawableIds.p_95,
			DrawableIds.p_96, DrawableIds.p_97, DrawableIds.p_98, DrawableIds.p_99, DrawableIds.p_100, DrawableIds.p_101,
			DrawableIds.p_102, DrawableIds.p_103, DrawableIds.p_104, DrawableIds.p_105, DrawableIds.p_106,
			DrawableIds.p_107, DrawableIds.p_108, DrawableIds.p_109, DrawableIds.p_110, DrawableIds.p_111,
			DrawableIds.p_112, DrawableIds.p_113, DrawableIds.p_114, DrawableIds.p_115, DrawableIds.p_116,
			DrawableIds.p_117, DrawableIds.p_118, DrawableIds.p_119, DrawableIds.p_120, DrawableIds.p_121,
			DrawableIds.p_122, DrawableIds.p_123, DrawableIds.p_124, DrawableIds.p_125, DrawableIds.p_126,
			DrawableIds.p_127, DrawableIds.p_128, DrawableIds.p_129, DrawableIds.p_130, DrawableIds.p_131,
			DrawableIds.p_132, DrawableIds.p_133, DrawableIds.p_134, DrawableIds.p_135, DrawableIds.p_136,
			DrawableIds.p_137, DrawableIds.p_138, DrawableIds.p_139, DrawableIds.p_140, DrawableIds.p_141,
			DrawableIds.p_142, DrawableIds.p_143,
			DrawableIds.p_trial_expired
	};

	/**
	 * Backing table for getAltIconId, and through it for loadIcon and loadDrawable; it also ends
	 * with p_trial_expired at index 144, which getAltIconCount leaves out of its count.
	 */
	private static final int[] altIconIds = new int[] {
			DrawableIds.i_0, DrawableIds.i_1, DrawableIds.i_2, DrawableIds.i_3, DrawableIds.i_4, DrawableIds.i_5,
			DrawableIds.i_6, DrawableIds.i_7, DrawableIds.i_8, DrawableIds.i_9, DrawableIds.i_10, DrawableIds.i_11,
			DrawableIds.i_12, DrawableIds.i_13, DrawableIds.i_14, DrawableIds.i_15, DrawableIds.i_16, DrawableIds.i_17,
			DrawableIds.i_18, DrawableIds.i_19, DrawableIds.i_20, DrawableIds.i_21, DrawableIds.i_22, DrawableIds.i_23,
			DrawableIds.i_24, DrawableIds.i_25, DrawableIds.i_26, DrawableIds.i_27, DrawableIds.i_28, DrawableIds.i_29,
			DrawableIds.i_30, DrawableIds.i_31, DrawableIds.i_32, DrawableIds.i_33, DrawableIds.i_34, DrawableIds.i_35,
			DrawableIds.i_36, DrawableIds.i_37, DrawableIds.i_38, DrawableIds.i_39, DrawableIds.i_40, DrawableIds.i_41,
			DrawableIds.i_42, DrawableIds.i_43, DrawableIds.i_44, DrawableIds.i_45, DrawableIds.i_46, DrawableIds.i_47,
			DrawableIds.i_48, DrawableIds.i_49, DrawableIds.i_50, DrawableIds.i_51, DrawableIds.i_52, DrawableIds.i_53,
			DrawableIds.i_54, DrawableIds.i_55, DrawableIds.i_56, DrawableIds.i_57, DrawableIds.i_58, DrawableIds.i_59,
			DrawableIds.i_60, DrawableIds.i_61, DrawableIds.i_62, DrawableIds.i_63, DrawableIds.i_64, DrawableIds.i_65,
			DrawableIds.i_66, DrawableIds.i_67, DrawableIds.i_68, DrawableIds.i_69, DrawableIds.i_70, DrawableIds.i_71,
			DrawableIds.i_72, DrawableIds.i_73, DrawableIds.i_74, DrawableIds.i_75, DrawableIds.i_76, DrawableIds.i_77,
			DrawableIds.i_78, DrawableIds.i_79, DrawableIds.i_80, DrawableIds.i_81, DrawableIds.i_82, DrawableIds.i_83,
			DrawableIds.i_84, DrawableIds.i_85, DrawableIds.i_86, DrawableIds.i_87, DrawableIds.i_88, DrawableIds.i_89,
			DrawableIds.i_90, DrawableIds.i_91, DrawableIds.i_92, DrawableIds.i_93, DrawableIds.i_94, DrawableIds.i_95,
			DrawableIds.i_96, DrawableIds.i_97, DrawableIds.i_98, DrawableIds.i_99, DrawableIds.i_100, DrawableIds.i_101,
			DrawableIds.i_102, DrawableIds.i_103, DrawableIds.i_104, DrawableIds.i_105, DrawableIds.i_106,
			DrawableIds.i_107, DrawableIds.i_108, DrawableIds.i_109, DrawableIds.i_110, DrawableIds.i_111,
			DrawableIds.i_112, DrawableIds.i_113, DrawableIds.i_114, DrawableIds.i_115, DrawableIds.i_116,
			DrawableIds.i_117, DrawableIds.i_118, DrawableIds.i_119, DrawableIds.i_120, DrawableIds.i_121,
			DrawableIds.i_122, DrawableIds.i_123, DrawableIds.i_124, DrawableIds.i_125, DrawableIds.i_126,
			DrawableIds.i_127, DrawableIds.i_128, DrawableIds.i_129, DrawableIds.i_130, DrawableIds.i_131,
			DrawableIds.i_132, DrawableIds.i_133, DrawableIds.i_134, DrawableIds.i_135, DrawableIds.i_136,
			DrawableIds.i_137, DrawableIds.i_138, DrawableIds.i_139, DrawableIds.i_140, DrawableIds.i_141,
			DrawableIds.i_142, DrawableIds.i_143,
			DrawableIds.p_trial_expired };

	/**
	 * Read only by getLockIconId and built like the other two tables, so position 144 returns
	 * p_trial_expired here too.
	 */
	private static final int[] lockIconIds = new int[] {
			DrawableIds.l_0, DrawableIds.l_1, DrawableIds.l_2, DrawableIds.l_3, DrawableIds.l_4, DrawableIds.l_5,
			DrawableIds.l_6, DrawableIds.l_7, DrawableIds.l_8, DrawableIds.l_9, DrawableIds.l_10, DrawableIds.l_11,
			DrawableIds.l_12, DrawableIds.l_13, DrawableIds.l_14, DrawableIds.l_15, DrawableIds.l_16, DrawableIds.l_17,
			DrawableIds.l_18, DrawableIds.l_19, DrawableIds.l_20, DrawableIds.l_21, DrawableIds.l_22, DrawableIds.l_23,
			DrawableIds.l_24, DrawableIds.l_25, DrawableIds.l_26, DrawableIds.l_27, DrawableIds.l_28, DrawableIds.l_29,
			DrawableIds.l_30, DrawableIds.l_31, DrawableIds.l_32, DrawableIds.l_33, DrawableIds.l_34, DrawableIds.l_35,
			DrawableIds.l_36, DrawableIds.l_37, DrawableIds.l_38, DrawableIds.l_39, DrawableIds.l_40, DrawableIds.l_41,
			DrawableIds.l_42, DrawableIds.l_43, DrawableIds.l_44, DrawableIds.l_45, DrawableIds.l_46, DrawableIds.l_47,
			DrawableIds.l_48, DrawableIds.l_49, DrawableIds.l_50, DrawableIds.l_51, DrawableIds.l_52, DrawableIds.l_53,
			DrawableIds.l_54, DrawableIds.l_55, DrawableIds.l_56, DrawableIds.l_57, DrawableIds.l_58, DrawableIds.l_59,
			DrawableIds.l_60, DrawableIds.l_61, DrawableIds.l_62, DrawableIds.l_63, DrawableIds.l_64, DrawableIds.l_65,
			DrawableIds.l_66, DrawableIds.l_67, DrawableIds.l_68, DrawableIds.l_69, DrawableIds.l_70, DrawableIds.l_71,
			DrawableIds.l_72, DrawableIds.l_73, DrawableIds.l_74, DrawableIds.l_75, DrawableIds.l_76, DrawableIds.l_77,
			DrawableIds.l_78, DrawableIds.l_79, DrawableIds.l_80, DrawableIds.l_81, DrawableIds.l_82, DrawableIds.l_83,
			DrawableIds.l_84, DrawableIds.l_85, DrawableIds.l_86, DrawableIds.l_87, DrawableIds.l_88, DrawableIds.l_89,
			DrawableIds.l_90, DrawableIds.l_91, DrawableIds.l_92, DrawableIds.l_93, DrawableIds.l_94, DrawableIds.l_95,
			DrawableIds.l_96, DrawableIds.l_97, DrawableIds.l_98, DrawableIds.l_99, DrawableIds.l_100, DrawableIds.l_101,
			DrawableIds.l_102, DrawableIds.l_103, DrawableIds.l_104, DrawableIds.l_105, DrawableIds.l_106,
			DrawableIds.l_107, DrawableIds.l_108, DrawableIds.l_109, DrawableIds.l_110, DrawableIds.l_111,
			DrawableIds.l_112, DrawableIds.l_113, DrawableIds.l_114, DrawableIds.l_115, DrawableIds.l_116,
			DrawableIds.l_117, DrawableIds.l_118, DrawableIds.l_119, DrawableIds.l_120, DrawableIds.l_121,
			DrawableIds.l_122, DrawableIds.l_123, DrawableIds.l_124, DrawableIds.l_125, DrawableIds.l_126,
			DrawableIds.l_127, DrawableIds.l_128, DrawableIds.l_129, DrawableIds.l_130, DrawableIds.l_131,
			DrawableIds.l_132, DrawableIds.l_133, DrawableIds.l_134, DrawableIds.l_135, DrawableIds.l_136,
			DrawableIds.l_137, DrawableIds.l_138, DrawableIds.l_139, DrawableIds.l_140, DrawableIds.l_141,
			DrawableIds.l_142, DrawableIds.l_143,
			DrawableIds.p_trial_expired };

	/**
	 * Plain array lookup with no bounds check; positions 0 to 144 are valid, and 144 returns the
	 * trailing p_trial_expired ID.
	 */
	public static int getAltIconId(int position) {
		return altIconIds[position];
	}

	/**
	 * Returns the length minus the trailing p_trial_expired slot, 145 - 1 = 144, so a caller
	 * looping from 0 to count - 1 reaches only the i_ entries; the context argument is not read.
	 */
	public static int getAltIconCount(Context context) {
		return altIconIds.length - 1;
	}

	/**
	 * Decodes the altIconIds resource at position into a new Bitmap on every call, with no
	 * caching.
	 */
	public static Bitmap loadIcon(final Context context, int position, int mode) {
		// Mode 1 is the only value that turns on grayscale; any other mode, including 0 or
		// negatives, returns the decoded image unchanged.
		if (mode == 1) {
			return toGrayscale(BitmapFactory.decodeResource(context.getResources(), getAltIconId(position)));
		} else {
			return BitmapFactory.decodeResource(context.getResources(), getAltIconId(position));
		}
	}

	/**
	 * Returns a new bitmap the size of the input, drawn through a zero-saturation color filter;
	 * the input bitmap is left as it is and is not recycled here.
	 */
	private static Bitmap toGrayscale(Bitmap bmpOriginal) {
		final int width = bmpOriginal.getWidth();
		final int height = bmpOriginal.getHeight();
		// ARGB_8888 keeps an alpha channel, so transparent areas of the icon stay transparent
		// after the conversion.
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 makes the color matrix map each pixel's red, green and blue to one weighted
		// gray value, while alpha passes through unchanged.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		// Drawing at 0,0 onto a canvas of the same width and height covers the whole output, so no
		// pixel keeps the blank initial value.
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Lets the Resources object build the Drawable from the same altIconIds entry that loadIcon
	 * uses, with no grayscale option.
	 */
	public static Drawable loadDrawable(final Context context, int position) {
		return context.getResources().getDrawable(getAltIconId(position));
	}

	/**
	 * Reads iconIds rather than altIconIds, so the same position can name a different resource
	 * here than in getAltIconId.
	 */
	public static int getIconId(final int position) {
		return iconIds[position];
	}

	/**
	 * Lookup into lockIconIds under the same 0 to 144 range as the other tables.
	 */
	public static int getLockIconId(final int position) {
		return lockIconIds[position];
	}

}
