// Stand-in for Refined Storage 2's Pattern; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting;

public record Pattern(PatternLayout layout) {
}
