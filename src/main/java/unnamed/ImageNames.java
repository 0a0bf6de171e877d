/*
 * Holds three public constant tables. levelTileSheets has 64 rows of three values, every value
 * from 0 to 3, and most rows repeat one value three times. imageNames and tileSheetNames are plain
 * file-name arrays, so a name is reached only by its position. The final modifier fixes each array
 * reference, not the array's contents.
 */
package unnamed;

public final class ImageNames
{

	// Three values per entry
	public static final int[][] levelTileSheets = {
		{0, 0, 0}, {3, 3, 3}, {3, 3, 3}, {3, 3, 3}, {3, 3, 3},
		{3, 3, 3}, {0, 0, 0}, {0, 0, 0}, {1, 1, 1}, {1, 1, 1},
		{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {0, 1, 0}, {1, 1, 1},
		{1, 1, 1}, {1, 1, 1}, {2, 2, 2}, {2, 2, 2}, {2, 2, 2},
		{2, 2, 2}, {2, 2, 2}, {3, 3, 3}, {3, 3, 3}, {1, 0, 0},
		{1, 1, 1}, {3, 3, 3}, {3, 3, 3}, {3, 3, 3}, {1, 1, 1},
		{0, 0, 0}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {3, 3, 3},
		{3, 3, 3}, {3, 3, 3}, {3, 3, 3}, {3, 3, 3}, {0, 0, 0},
		{0, 0, 0}, {0, 0, 0}, {1, 1, 1}, {0, 0, 0}, {0, 0, 0},
		{0, 0, 0}, {3, 3, 3}, {2, 2, 2}, {2, 2, 2}, {2, 2, 2},
		{2, 2, 2}, {2, 2, 2}, {2, 2, 2}, {2, 2, 2}, {2, 2, 2},
		{2, 2, 2}, {2, 2, 2}, {0, 1, 0}, {0, 0, 0}, {0, 0, 0},
		{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}
	};
	/**
	 * Image file names in a fixed order, where every name ends in .png except the last, which ends
	 * in .gif. Inserting a name anywhere but the end moves the index of every later entry.
	 */
	public static final String[] imageNames = {
		"cunchudian1.png", "cunchudian2.png", "qkyz.png", "t_bingzhui.png", "xie.png",
		"t_leizhu.png", "t_leiqiu.png", "t_guang02.png", "t_leiniao.png", "t_huilan.png",
		"t_huixue.png", "t_huoqiu.png", "t_huolun.png", "t_guang01.png", "t_huolong.png",
		"t_huojian.png", "t_guang04.png", "t_dixiaoguang.png", "t_didaguang.png", "t_dazhaoliuxingjian.png",
		"t_dazhaofengmojian.png", "t_dazhaobingzhang.png", "t_bingjujian.png", "t_bingjian.png", "t_binghu.png",
		"g_zhiz02.png", "z_yingzi.png", "xuanzejiantou.png", "g_zhiz01.png", "g_xiaol02.png",
		"g_xiaol01.png", "g_shuangbn01.png", "g_maid02.png", "g_maid01.png", "g_huitl02.png",
		"g_huitl01.png", "g_goux02.png", "g_goux01.png", "g_dashu02.png", "g_dashu01.png",
		"g_das02.png", "g_das01.png", "g_dal01.png", "g_dac02.png", "g_dac01.png",
		"g_bishou01.png", "b_ynt.png", "t_tie.png", "b_txs.png", "t_hua.png",
		"b_jyl.png", "b_jbh.png", "zj_tie.png", "zj_he.png", "t_he.png",
		"zj_hua.png", "bq_ynt.png", "bq_xyu.png", "bq_wwy.png", "bq_lx.png",
		"bq_jbh.png", "bq_jyl.png", "bq_tie.png", "bq_hua.png", "bq_he.png",
		"npc_yaohuo.png", "yingzi.png", "jiemian1.png", "jiemian2.png", "jiemianzi.png",
		"npc_weiwuya.png", "wuqijia.png", "wupin_hehua.png", "wupin_youdeng.png", "wupin_shideng.png",
		"wupin_pingfeng.png", "wupin_liangtiao.png", "wupin_jing.png", "wupin_jiashan.png", "wupin_ditan2.png",
		"wupin_ditan1.png", "wupin_denggan.png", "wupin_dahua.png", "npc_shanzei.png", "npc_laotou.png",
		"npc_laotai.png", "dongwu_laoshu.png", "dongwu_ji.png", "dongwu_gou.png", "npc_daoshi.png",
		"npc_cunhan.png", "npc_cungu2.png", "npc_cungu1.png", "dongwu_bianfu.png", "wupin_jiantou.png",
		"npc_gongnv2.png", "npc_gongnv1.png", "npc_tongxiansheng.png", "npc_yannantian.png", "npc_jiangbiehe.png",
		"npc_jiangyulang.png", "npc_zhangqing.png", "npc_xiaoyuer.png", "npc_yaoyue.png", "npc_lianxing.png",
		"zhujue_tiexinlan.png", "zhujue_helu.png", "zhujiao_huawuque.png", "box.png", "waker.gif"
	};
	/**
	 * Four tile-sheet file names at indices 0 to 3, the same range that every value in
	 * levelTileSheets falls within.
	 */
	public static final String[] tileSheetNames = {
		"cunzhen.png", "cunluo.png", "map_digong.png", "shinei.png"
	};
}
