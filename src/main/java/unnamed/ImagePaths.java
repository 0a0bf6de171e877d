/*
 * Keeps one constant array of resource paths, each starting with a slash as classpath-absolute
 * names do, mixing PNG images with other files such as a text file.
 */
package unnamed;

/**
 * The entries run in alphabetical order ignoring case, so a new path added in its sorted place
 * shifts the index of every path after it.
 */
public final class ImagePaths
{
	// Danh sách tài nguyên (hình ảnh và dữ liệu) của game
	public static final String[] imagePaths = {
		"/addLine.png", "/anyone.png", "/back.png", "/biaotilan.png", "/choice.png",
		"/coverBg.png", "/cp.png", "/datou.png", "/DialogNameBg.png", "/directionPoint.png",
		"/ditu.png", "/fightBg01.png", "/fightBg02.png", "/fightBg03.png", "/fightBlood.png",
		"/fightOver.png", "/fightUIname.png", "/fightUIrect.png", "/goods.png", "/goodsTitle.png",
		"/help.txt", "/hl.png", "/hwq.png", "/icon.png", "/jiantou.png",
		"/jiantouX.png", "/life.png", "/load1.png", "/load2.png", "/load3.png",
		"/load4.png", "/loading.png", "/loadingRect.png", "/loadWord.png", "/lvIcon.png",
		"/mainmenu.png", "/miss.png", "/mobile.png", "/nameB.png", "/nameB2.png",
		"/nameRect.png", "/nameX.png", "/otherBg.png", "/overImg.png", "/shuxing.png",
		"/shuzi1.png", "/shuzi2.png", "/shuzi3.png", "/sign.png", "/sp.png",
		"/storyCallBg.png", "/sure.png", "/systemMenu.png", "/systemMenuRect.png", "/title.png",
		"/titleBg.png", "/txl.png", "/upDown.png", "/vssver2.scc", "/whoBg.png",
		"/xue.png", "/xue2.png", "/xue3.png", "/yin.png", "/yun.png",
		"/zhuangbeiBg.png"
	};
}
