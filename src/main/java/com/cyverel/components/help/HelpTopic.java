/*
 * Read-only data for one help topic. The getters return the stored values as they are, except the
 * video address, which is joined to the server base when read.
 */
package com.cyverel.components.help;

import com.cyverel.ApplicationController;

import java.util.List;

/**
 * One help topic as loaded from help/topics.json. Video addresses there are paths on the backend
 * server and are resolved against ApplicationController.SERVER.
 */
public class HelpTopic {

    private String topicId;
    private String title;
    /**
     * May be null; HelpSystem skips prefetching for topics without an overview video.
     */
    private VideoInfo overviewVideo;
    private List<VideoInfo> additionalVideos;
    private List<FaqItem> faqItems;

    public String getTopicId() {
        return topicId;
    }

    public String getTitle() {
        return title;
    }

    public VideoInfo getOverviewVideo() {
        return overviewVideo;
    }

    public List<VideoInfo> getAdditionalVideos() {
        return additionalVideos;
    }

    public List<FaqItem> getFaqItems() {
        return faqItems;
    }

    public static class VideoInfo {
        private String title;
        private String videoUrl;

        public String getTitle() {
            return title;
        }

        /**
         * No separator is added, so one must come from SERVER or from the stored path; a missing
         * path stays null instead of becoming the bare server address.
         */
        public String getVideoUrl() {
            return videoUrl == null ? null : ApplicationController.SERVER + videoUrl;
        }
    }

    public static class FaqItem {
        private String question;
        private String answer;

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
