/*
 * Checkbox view that can derive a ColorStateList from theme attributes. The constructor wraps the
 * context with r4.a_2.c and reads styled attributes. If l_2.O3 is present, it passes the value
 * c_2.a resolves to androidx.core.widget.c_2.d; it also stores the boolean l_2.P3 as
 * useMaterialThemeColors. setUseMaterialThemeColors hands either the cached list or null to that
 * same c_2.d call. onAttachedToWindow applies the list only when the flag is set and c_2.b returns
 * null.
 */
package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;

import com.google.android.material.internal.p_2;

import k4.c_2;

import s3.b_2;
import s3.k_2;
import s3.l_2;

public class MaterialCheckBox extends v_2 {

  private static final int defStyleRes = k_2.v;
  /**
   * A negative id means the state must be absent, so {enabled, -checked} matches enabled and
   * unchecked; ColorStateList uses the first matching row, and each row pairs with the same index
   * in colorsArray.
   */
  private static final int[][] stateColors = new int[][] {
      new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };
  private ColorStateList tintList;
  private boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, b_2.L);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(r4.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
    Context context2 = getContext();

    TypedArray attributes = p_2.i(
        context2, attrs, l_2.N3, defStyleAttr, defStyleRes);

    if (attributes.hasValue(l_2.O3)) {
      androidx.core.widget.c_2.d(
          this,
          c_2.a(context2, attributes, l_2.O3)
      );
    }
    useMaterialThemeColors = attributes.getBoolean(l_2.P3, false);
    // The TypedArray is recycled only after every attribute has been read, since it cannot be read
    // afterwards.
    attributes.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {

    // Built lazily on first use and reused for every later call.
    if (tintList == null) {
      int controlActivatedColor =
          c4.a_2.d(this, b_2.f);
      int controlHighlightColor =
          c4.a_2.d(this, b_2.i);
      int controlNormalColor = c4.a_2.d(this, b_2.m);
      int[] colorsArray = new int[stateColors.length];
      // Row 0 uses the activated color with 1.0 as the third argument, row 1 the highlight color
      // with 0.54, and rows 2 and 3 share 0.38, so disabled states get one color whether checked
      // or not.
      colorsArray[0] =
          c4.a_2.j(controlNormalColor, controlActivatedColor, 1.0F);
      colorsArray[1] =
          c4.a_2.j(controlNormalColor, controlHighlightColor, 0.54f);
      colorsArray[2] =
          c4.a_2.j(controlNormalColor, controlHighlightColor, 0.38f);
      colorsArray[3] =
          c4.a_2.j(controlNormalColor, controlHighlightColor, 0.38f);
      tintList = new ColorStateList(stateColors, colorsArray);
    }

    return tintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      androidx.core.widget.c_2.d(this, getMaterialThemeColorsTintList());
    } else {
      androidx.core.widget.c_2.d(this, null);
    }
  }
}
