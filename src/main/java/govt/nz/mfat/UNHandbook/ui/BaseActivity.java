package govt.nz.mfat.UNHandbook.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import govt.nz.mfat.UNHandbook.R;
import govt.nz.mfat.UNHandbook.UNHandbookOpenHelper;

//******************************************************************************
/**
 * This activity gives derived activities and their fragments access to the
 * database helper.
 *
 */
public class BaseActivity extends AppCompatActivity 
{
   //***************************************************************************
   // Private variables
   //***************************************************************************

   // Database helper, created on first use
   private UNHandbookOpenHelper databaseHelper = null;

   //***************************************************************************
   // Protected methods
   //***************************************************************************

   /**
    * Returns the database helper, creating it if necessary.
    * @return the database helper.
    */
   protected UNHandbookOpenHelper getHelper()
   {
      // Get the helper, if we don't already have one
      if (null == databaseHelper)
      {
         // The helper comes from OpenHelperManager, which keeps one shared instance; each get must
         // be matched by one release.
         databaseHelper = OpenHelperManager.getHelper(this, UNHandbookOpenHelper.class);
      }
      
      return databaseHelper;
   }

   //***************************************************************************
   // Overridden methods
   //***************************************************************************

   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);

      // Set the action bar icon
      getSupportActionBar().setIcon(R.drawable.ic_action_inside_logo);
   }

   @Override
   protected void onDestroy() 
   {
      super.onDestroy();
      
      // Release the helper
      if (null != databaseHelper) 
      {
         // Released only when this activity got the helper, so the release count matches the gets.
         OpenHelperManager.releaseHelper();
         databaseHelper = null;
      }
   }
}
