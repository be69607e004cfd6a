package com.cyverel.components.help;

import com.cyverel.io.PersistenceHandler;
import com.cyverel.utils.Resources;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the help topics (bundled help/topics.json) and the video cache, and remembers which
 * topics the user has already been shown (app data "help-seen.txt", one topic id a line).
 */
public class HelpSystem {

    /**
     * Created eagerly, but initialize() must run first; the cache service and seen file are null
     * until then.
     */
    private static final HelpSystem instance = new HelpSystem();

    private final Map<String, HelpTopic> topics = new LinkedHashMap<>();
    private final Set<String> seen = new LinkedHashSet<>();
    private HelpVideoCacheService videoCacheService;
    private File seenFile;

    public static HelpSystem getInstance() {
        return instance;
    }

    public void initialize() {
        videoCacheService = new HelpVideoCacheService();
        seenFile = new File(PersistenceHandler.getAppDataDirectory(), "help-seen.txt");
        // One try for both reads: if topics.json fails, the seen list is not read either, and the
        // failure is only printed.
        try (InputStream in = Resources.getResourceAsStream("help/topics.json")) {
            for (HelpTopic topic : new ObjectMapper().readValue(in, HelpTopic[].class)) {
                // A repeated id replaces the earlier topic but keeps its original position.
                topics.put(topic.getTopicId(), topic);
            }
            if (seenFile.exists()) {
                seen.addAll(Files.readAllLines(seenFile.toPath()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Downloads every topic's overview video that is not cached yet. */
    public void startVideoPrefetch() {
        for (HelpTopic topic : topics.values()) {
            String videoId = topic.getTopicId() + "-overview";
            // Cached videos are skipped. Each missing one gets its own background download thread.
            if (topic.getOverviewVideo() != null && !videoCacheService.isVideoCached(videoId)) {
                videoCacheService.downloadInBackground(topic.getOverviewVideo().getVideoUrl(), videoId);
            }
        }
    }

    /** Opens the topic the first time the user reaches it, once per user. */
    public void showHelpIfFirstUse(String topicId, HelpButton anchor) {
        // add() is false for a seen topic, so it opens only once. Unknown ids are marked seen too.
        if (!seen.add(topicId)) return;
        try {
            // The whole set is rewritten in first-seen order. On a write failure the topic counts
            // as seen for this run only.
            Files.write(seenFile.toPath(), seen);
        } catch (IOException e) {
            e.printStackTrace();
        }
        showHelp(topicId, anchor);
    }

    void showHelp(String topicId, HelpButton anchor) {
        HelpTopic topic = topics.get(topicId);
        if (topic != null) {
            new HelpView(topic, anchor, videoCacheService).showModal(anchor.getScene().getWindow());
        }
    }
}
