/*
 * Vertical tab strip for the screen. It draws four tabs, or three on a transfer panel, spaced 25
 * pixels apart, and maps clicks to a tab index. The selected tab comes from the screen's
 * screenConfig. A click first writes screenConfig, then plays the button sound, then calls
 * handleTabClick. Tab 1 is shown locked and cannot be selected outside the transfer panel when the
 * furnace core is missing from the client data.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.BrareNiaScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class TabButtonColumn extends AbstractWidget {
    private static final int TAB_HEIGHT = 25; // 每個分頁按鈕之間的間距。
    public int configOption = 0;
    /**
     * Indices 0 to 3 are the normal tab icons and 4 to 7 the transfer panel icons, chosen by
     * adding 4 in renderWidget. Index 7 is never drawn, because the transfer panel stops after
     * three tabs.
     */
    public String[] sprites = new String[]{
            "craftpanel", "furnace", "core", "main", "pick", "target", "filter",""
    };
    public BrareNiaScreen screen;

    public TabButtonColumn(int x, int y, int width, int height, Component message, BrareNiaScreen screen) {
        super(x, y, width, height, message);
        this.screen = screen;
    }

    // 【繪製邏輯】
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 遍歷 4 個可用分頁 (0, 1, 2, 3)，繪製每個分頁的背景。
        for (int i = 0; i < 4; i++) {
            if(i==3&&screen.isTransferPanel())
                return; // 如果是轉移面板，則只顯示三個分頁
            int yy = getY() + TAB_HEIGHT * i;
            // 判斷是否為當前選中的分頁
            if (i == screen.screenConfig) {
                // 選中分頁，繪製高亮背景/邊框。
                guiGraphics.blitSprite(ModUtil.OmniIdentifier("tab"), this.getX(), yy, this.width, this.height);
            } else {
                // 未選中分頁，繪製未選中狀態的背景/邊框。
                guiGraphics.blitSprite(ModUtil.OmniIdentifier( "tab_unactive"), this.getX(), yy, this.width, this.height);
            }
            int spriteIndex=i;
            if(screen.isTransferPanel()){
                // 如果是轉移面板，則使用不同的圖標路徑。
                spriteIndex+=4;
            }
            String spid ="widget/"+sprites[spriteIndex]; // 使用預定義的圖標路徑
            // Only index 1 can be locked, and it is reached only outside the transfer panel, since
            // the offset there starts at 4.
            if (spriteIndex==1){
                if(!screen.getMenu().getDataClient().isCoreInstalled(CoreTypes.FURNACE)){
                    spid = "widget/locked_icon"; // 如果核心未安裝，則使用鎖定圖標。
                }
            }
            guiGraphics.blitSprite(ModUtil.OmniIdentifier(spid), this.getX()+3, yy+5, 12, 12);
            //保證圖標在分頁按鈕正中。

        }
    }

    // 必須實現的 narration 方法（用於輔助功能）
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    // 【點擊邏輯】
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hits use a fixed 18-pixel-wide column from getX and 25-pixel rows from getY. For
        // example, a click 60 pixels below getY gives 60 / 25 = 2, the third tab, and anything 100
        // or more pixels down is rejected.
        if (!this.visible || !this.active) return false;

        // 檢查點擊是否在按鈕列的 X 範圍內
        if (mouseX < (this.getX()) || mouseX > (this.getX() + 18)) return false;

        // 1. 檢查點擊是否在按鈕列的 Y 範圍內
        if (mouseY < getY()) return false;

        // 2. 計算點擊在按鈕列中的相對 Y 座標
        double relativeY = mouseY - getY();

        // 3. 確定點擊了哪個分頁 (0, 1, 2, 3)
        int clickedTabIndex = (int)(relativeY / TAB_HEIGHT);

        // 設置邊界檢查
        if (clickedTabIndex < 0 || clickedTabIndex >= 4) {
            return false;
        }

        // 4. 處理點擊選中的分頁
        if (screen.screenConfig != clickedTabIndex) {
            // 檢查核心是否存在
            if (clickedTabIndex == 1 && !screen.getMenu()
                    .getDataClient().isCoreInstalled(CoreTypes.FURNACE) &&!screen.isTransferPanel()) {
                // 核心未安裝，且不是轉移面板，則不允許點擊
                return true; // 核心未安裝，無法點擊
            }
            // Refused clicks still return true, so the click is consumed without changing the tab.
            if (clickedTabIndex == 3 && screen.isTransferPanel()) {
                // 如果是轉移面板，則不允許點擊第四個分頁
                return true; // 轉移面板不允許點擊第四個分頁
            }
            // 4.1 **立即更新本地選中狀態**
            screen.screenConfig = clickedTabIndex;
            this.playDownSound(Minecraft.getInstance().getSoundManager());

            // 4.2 **調用 GUI 的方法來切換內部 State/同步到 Menu**
            screen.handleTabClick(clickedTabIndex);
        }
        // Clicking the already selected tab also returns true, without a sound or a call to
        // handleTabClick.
        return true;
    }
}
