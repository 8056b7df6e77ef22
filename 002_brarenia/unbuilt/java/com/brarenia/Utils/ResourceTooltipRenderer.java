/*
 * Draws the tooltip image built from a ResourceTrackerTooltipComponent and skips null keys
 * throughout. Without counts, it lays the keys out as one row of 18-pixel icons. With counts, it
 * draws one 20-pixel row per key, each with a framed icon and its amount as text to the right.
 * getWidth and getHeight size the tooltip from the same non-null key count that the drawing uses.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public class ResourceTooltipRenderer implements ClientTooltipComponent {
	private final ResourceTrackerTooltipComponent data;

	public ResourceTooltipRenderer(ResourceTrackerTooltipComponent data) {
		this.data = data;
	}

	
	private int nonNullCount() {
		int c = 0;
		for (PlatformResourceKey k : data.resources)
			if (k != null)
				c++;
		return c;
	}
	private boolean horizontalOnly() { return data.counts == null; }

	/**
	 * Example: three keys without counts give height 23 and width 54, while with counts they give
	 * height 60 and a fixed width of 120. No keys gives height 0 in either layout.
	 */
	@Override
	public int getHeight() {
		int countRows = nonNullCount();
		if (horizontalOnly()) return countRows > 0 ? 19+4 : 0;
		return countRows * 20;
	}

	@Override
	public int getWidth(Font font) {
		int countCols = nonNullCount();
		if (horizontalOnly()) return countCols * 18;
		return 120;
	}

	@Override
	public void renderImage(Font font, int x, int y, GuiGraphics gg) {
				

		if (horizontalOnly()) {
			int dx = 0;
			for (int i = 0; i < data.resources.length; i++) {
				PlatformResourceKey key = data.resources[i];
				if (key == null) continue;
				int px = x + dx;
				int py = y ;
				ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(key.getClass());
				renderer.render(key, gg, px + 1, py);
				
				dx += 18;
			}
			return;
		}

		int dy = 0;
		for (int i = 0; i < data.resources.length; i++) {
			PlatformResourceKey key = data.resources[i];
			if (key == null) continue;
			// counts is indexed in step with resources, so when present it must be at least as
			// long as resources.
			long amount = data.counts[i];

			int px = x;
			int py = y + dy;

			
			gg.fill(px, py, px + 18, py + 18, 0xFF555555); // border
			
			gg.fill(px + 1, py + 1, px + 17, py + 17, 0xFF222222); // fill
			
			
			ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(key.getClass());
			renderer.render(key, gg, px + 1, py + 1);


			String amountStr = String.valueOf(amount); 
			gg.drawString(font, amountStr, px + 22, py + 5, 0xFFFFFF, false);
			dy += 20;
		}
	}

}
