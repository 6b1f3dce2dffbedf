/*
 * Chains image filters: process passes the image through each enabled filter in list order, each
 * receiving the previous one's output. The list itself serves as the lock for every edit, and
 * process walks a copied array, so edits made while it runs affect only later calls.
 */
package org.renveno.imaging;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;

import org.renveno.BaseException;

public class CompositeFilter extends ImageFilter implements Serializable {
    
    private final ArrayList<ImageFilter> filters = new ArrayList<>();
    
        /**
         * Returns a snapshot array, so callers can iterate without holding the lock.
         */
        public ImageFilter[] getFilters() {
        synchronized (filters) {
            return filters.toArray(new ImageFilter[0]);
        }
    }
    
    public void addFilter(ImageFilter filter) {
        synchronized (filters) {
            filters.add(filter);
        }
    }
    
    public void removeFilter(int index) {
        synchronized (filters) {
            filters.get(index).dispose();
            filters.remove(index);
        }
    }

    public void removeAllFilters() {
        synchronized (filters) {
            for (ImageFilter f : filters) {
                f.dispose();
            }
            filters.clear();
        }
    }
    
    /**
     * The index must be at least 1, because the filter is put back at index-1.
     */
    public void moveFilterUp(int index) {
        synchronized (filters) {
            ImageFilter filter = filters.remove(index);
            filters.add(index-1,filter);
        }        
    }

    /**
     * The index must be at most size-2, because after removal the list is one shorter and the
     * filter goes back at index+1.
     */
    public void moveFilterDown(int index) {
        synchronized (filters) {
            ImageFilter filter = filters.remove(index);
            filters.add(index+1,filter);
        }        
    }

    /**
     * Example: with A enabled, B disabled and C enabled, the image goes through A then C; if C
     * throws, the exception is logged and A's output is returned.
     */
    @Override
    public BufferedImage process(BufferedImage image) throws BaseException {
        for (ImageFilter f : getFilters()) {
            if (f.isEnabled()) {
                try {
                    image = f.process(image);
                } catch (Exception ex) { log(ex); }
            }
        }
        return image;
    }

    @Override
    public void dispose() {
        removeAllFilters();
        super.dispose();
    }
 
    
}
