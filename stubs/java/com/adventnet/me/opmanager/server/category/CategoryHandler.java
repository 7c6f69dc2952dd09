// Stand-in for the host server's device categories (outside code, not in this repository): every
// category is its own parent and is known, and each has a poller that records what it is handed.
package com.adventnet.me.opmanager.server.category;

import com.adventnet.me.opmanager.server.poll.CategoryPoller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryHandler {
    /** The poller of each category asked for so far, by category name. */
    public static final Map<String, CategoryPoller> pollers = new ConcurrentHashMap<>();
    private static final CategoryHandler instance = new CategoryHandler();

    public static CategoryHandler getInstance() {
        return instance;
    }

    public String getParentCategory(String category) {
        return category;
    }

    public boolean isCategoryPresent(String category) {
        return true;
    }

    public CategoryPoller getCategoryPoller(String category) {
        return pollers.computeIfAbsent(category, CategoryPoller::new);
    }
}
