/*
 * An image view that fills the width it is given and sets its height so the drawable keeps its own
 * aspect ratio.
 */
package govt.nz.mfat.UNHandbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView 
{
   public AspectRatioImageView(Context context)
   {
      super(context);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   /**
    * Height is width times intrinsic height over intrinsic width, for example 400 × 100 / 200 =
    * 200 for a 200 by 100 drawable. The height spec is ignored, and a drawable must be set.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // Get the width
      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      
      // Calculate the height
      int height = getDrawable().getIntrinsicHeight() * width / getDrawable().getIntrinsicWidth();
      
      // Set the new size
      setMeasuredDimension(width, height);
   }

}
