package com.ixtator.fadu.classes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the images of one article as their downloads finish. The image callbacks run on several
 * threads, so the count is an AtomicInteger.
 */
public class ArticleDownload
{
    private Integer total_images;
    private AtomicInteger downloaded_images;

    public ArticleDownload(Integer total_images)
    {
        this.total_images = total_images;
        this.downloaded_images = new AtomicInteger(0);
    }

    /**
     * Counts one image. Returns true only on the call that reaches the total, so each article is
     * counted once. An article with no images is complete at its first call.
     */
    public boolean increaseAndCompareDownloaded_images()
    {
        int total = total_images == null ? 0 : total_images;
        return downloaded_images.incrementAndGet() == Math.max(total, 1);
    }
}
