/*
 * Holds the current category list and answers hierarchy and filtering questions over it, with
 * parent id 0 as the root level. Main replaces the list through setCategories after each cache
 * load, and every query reads whatever list was last set. When the store returns no categories,
 * getCategoriesFromProducts builds placeholder categories from the ids found on products.
 */
package com.solrora.webstore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CategoryManager {

    private final Main plugin;
    private List<Category> categories;

    public CategoryManager(Main plugin) {
        this.plugin = plugin;
        this.categories = new ArrayList<>();
    }

    public void setCategories(List<Category> categories) {
        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // up in every query.
        this.categories = categories;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Category> getTopLevelCategories() {
        return categories.stream()
            .filter(c -> c.getParentId() == 0)
            .collect(Collectors.toList());
    }

    public List<Category> getSubcategories(int parentId) {
        // Id 0 is the root, so it is never asked for children here, even though top-level
        // categories carry parent 0.
        if (parentId == 0) return new ArrayList<>();
        return categories.stream()
            .filter(c -> c.getParentId() == parentId)
            .collect(Collectors.toList());
    }

    public boolean hasSubcategories(int categoryId) {
        if (categoryId == 0) return false;
        return categories.stream().anyMatch(c -> c.getParentId() == categoryId);
    }

    public List<Product> filterProductsByParentCategory(List<Product> products, int parentId) {
        // Keeps the parent itself plus its direct children. For example, parent 5 with children 7
        // and 9 keeps products in categories 5, 7 or 9, but not in grandchildren.
        Set<Integer> validIds = new HashSet<>();
        validIds.add(parentId);
        for (Category c : categories) {
            if (c.getParentId() == parentId) {
                validIds.add(c.getId());
            }
        }
        return products.stream()
            .filter(p -> validIds.contains(p.getCategoryId()))
            .collect(Collectors.toList());
    }

    public List<Category> getCategoriesFromProducts(List<Product> products) {
        Set<Integer> categoryIds = new HashSet<>();

        for (Product product : products) {
            // Skips ids of 0 or below, and the set drops duplicates, so three products in category
            // 4 give one placeholder named "Category 4".
            if (product.getCategoryId() > 0) {
                categoryIds.add(product.getCategoryId());
            }
        }

        List<Category> extractedCategories = new ArrayList<>();
        for (Integer id : categoryIds) {
            extractedCategories.add(new Category(id, "CATEGORY_" + id, "Category " + id, 0, false));
        }

        // Logs the warning on every call, including when no placeholder could be built.
        LogHelper.warning(plugin.logger, "No categories from API, extracted " + extractedCategories.size() + " from products");
        return extractedCategories;
    }

    public List<Product> filterProductsByCategory(List<Product> products, int categoryId) {
        // -1 means no filter and returns the same list object, not a copy.
        if (categoryId == -1) {
            return products;
        }
        return products.stream()
                .filter(product -> product.getCategoryId() == categoryId)
                .collect(Collectors.toList());
    }
}
