package com.cytezo.sdk.util;

import android.content.Context;
import android.util.Log;

import com.cytezo.sdk.category.CategoryObjectHolder;
import com.cytezo.sdk.category.StoreCategoryHolder;
import com.cytezo.sdk.category.TrainingCategoryHolder;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Provides access to CategoryObjects
 */
public class CategoryUtils {
    /**
     * Every file read and write goes through this Context, so it must be non-null before any of
     * them run.
     */
    private Context mContext = null;
    private CategoryObjectHolder mHolder = null;

    private final String TAG = "CategoryUtils";

    public CategoryUtils(Context currentContext){
        mContext = currentContext;
    }

    /**
     * Compares updateHolder against the Category files stored on device, returns TRUE if the
     * categories in updateHolder are new
     */
    public boolean isCategoryNew(CategoryObjectHolder updateHolder){
        CategoryObjectHolder holder = null;

        boolean returnBoolean = false;

        // A null updateHolder leaves the result false and sets mHolder to null below.
        if(updateHolder != null){
            // The stored copy is found through updateHolder's own file name, so only holders of
            // the same kind are compared.
            holder = retrieveCategoriesFromFile(updateHolder);

            // If the holder is null, then there are no existing Categories
            if(holder != null){
                // No update stamp, or the same LastUpdate: keep the stored categories
                if(updateHolder.getLastUpdate() == null || updateHolder.getLastUpdate().equalsIgnoreCase(holder.getLastUpdate()))
                    returnBoolean = false;
                else returnBoolean = true;
            }else{
                returnBoolean = true; // Return true, ie, these categories are new, the currently stored ones are NULL
            }
        }

        // mHolder is overwritten on every call. Nothing is written to disk here; the caller must
        // call writeCategoryObjectHolder to keep a newer list.
        if(returnBoolean){
            mHolder = updateHolder;
        }else{
            mHolder = holder;
        }

        return returnBoolean;
    }

    /**
     * Gets latest Category list by checking updateHolder against existing Categories. If a new list
     * is available, it will return that, otherwise, it will return the older list.
     */
    public CategoryObjectHolder getLatestCategories(CategoryObjectHolder updateHolder){
        // Relies on isCategoryNew setting mHolder as a side effect; the boolean it returns is not
        // needed.
        isCategoryNew(updateHolder);

        return mHolder;
    }

    /**
     * Returns whatever the last isCategoryNew call chose, or null if it has not been called yet.
     */
    public CategoryObjectHolder getLatestCategories(){
        return mHolder;
    }

    /**
     * Retrieves CategoryObjectHolder from saved file based on {@link com.cytezo.sdk.vocalize.VocalizeEnum.CategoryType}
     */
    public CategoryObjectHolder retrieveCategoriesFromFile(VocalizeEnum.CategoryType type){
        CategoryObjectHolder holder = null;
        switch(type){
            case STORE_CATEGORIES:
                holder = new StoreCategoryHolder();
                break;
            case TRAINING_CATEGORIES:
                holder = new TrainingCategoryHolder();
                break;
            // An unhandled type leaves holder null. The lookup below then throws inside its try
            // block, so it returns null.
            default:
                break;
        }

        return retrieveCategoriesFromFile(holder);
    }

    /**
     * Checks Save File specified in CategoryObjectHolder and returns it if it exists. If no file
     * exists, null is returned.
     */
    public CategoryObjectHolder retrieveCategoriesFromFile(CategoryObjectHolder holder){
        CategoryObjectHolder returnHolder = null;
        FileInputStream fis = null;

        try {
            // Any failure, including a file whose object is not a CategoryObjectHolder, is caught
            // and yields null.
            fis = mContext.openFileInput(holder.getSerializedFileName());
            ObjectInputStream ois = new ObjectInputStream(fis);
            returnHolder = (CategoryObjectHolder) ois.readObject();
            ois.close();
        } catch (Exception e) {
            // Errors are only logged; a missing file just yields null
            Log.e(TAG, "" + e.toString());
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) { }
            }
        }

        return returnHolder;
    }

    /**
     * Writes specified CategoryObjectHolder to a predetermined filename {@link CategoryObjectHolder#getSerializedFileName()}
     * @param holder
     */
    public void writeCategoryObjectHolder(CategoryObjectHolder holder){
        FileOutputStream fos = null;
        try{
            // MODE_PRIVATE replaces any existing file of that name. A null holder throws
            // NullPointerException, because only file and I/O errors are caught.
            fos = mContext.openFileOutput(holder.getSerializedFileName(), Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(holder);
            oos.close();
        }catch(FileNotFoundException e){
            Log.e("VocalizationUtils.writeCategoryObjectHolder", e.toString(), e);
        }catch(IOException e){
            Log.e("VocalizationUtils.writeCategoryObjectHolder", e.toString(), e);
        }finally{
            if(fos != null){
                try { fos.close(); } catch (IOException ignored) { }
            }
        }
    }
}
