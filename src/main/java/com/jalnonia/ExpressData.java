/*
 * Holds the fixed carrier tables as public static string arrays. ExpressID, ExpressName and
 * ExpressLogo are read in parallel: the entry at one position in each describes the same carrier,
 * e.g. position 0 is "aae", "AAE" and logo key "aae". ExpressHistory gets a carrier's display name
 * by reading ExpressName at the integer that ExpressIndex.getExpressIndex() gives for the stored
 * ID. When adding or removing a carrier, put the change at the same position in all three arrays
 * so their entries stay aligned.
 */
package com.jalnonia;

public class ExpressData {

    /**
     * Lowercase carrier keys. None of them contains "_" or "#", which matters because
     * ExpressHistory stores records as "companyID_orderID_queryTime" joined by "##" and splits
     * them on those characters. An ID containing "_" would shift the order number and time into
     * the wrong fields. Each stored history record begins with one of these strings.
     */
    public static String[] ExpressID = {
      "aae", "auspost", "anxindakuaixi", "baifudongfang", "bht",
      "bangsongwuliu", "coe", "city100", "chuanxiwuliu", "canpost", 
      "datianwuliu", "debangwuliu", "dpex", "dhl",
      "dsukuaidi", "disifang", "ems", "emsen", "fedex", 
      "fedexus", "feikangda", "feikuaida", "fengxingtianxia", "feibaokuaidi",
      "ganzhongnengda", "guotongkuaidi", "guangdongyouzhengwuliu", "gls", 
      "gongsuda", "huitongkuaidi", "hengluwuliu", "huaxialongwuliu", 
      "haiwaihuanqiu", "hebeijianhua", "haimengsudi", "huaqikuaiyun",
      "jiajiwuliu", "jiayiwuliu", "jiayunmeiwuliu", "jinguangsudikuaijian",
      "jixianda", "jinyuekuaidi", "jietekuaidi", "jindawuliu", "jialidatong", 
      "kuaijiesudi", "kangliwuliu", "kuayue",
      "lianhaowuliu", "longbanwuliu", "lanbiaokuaidi", "lejiedi", 
      "lianbangkuaidi", "lijisong", "longlangkuaidi",
      "minghangkuaidi", "menduimen", "meiguokuaidi", "mingliangwuliu",
      "ocs", "ontrac", "quanchenkuaidi", "quanjitong", 
      "quanritongkuaidi", "quanyikuaidi", "quanfengkuaidi",
      "sevendays", "rufengda", "shentong",
      "shunfeng", "shunfengen", "santaisudi", "shenghuiwuliu", "suer",
      "shengfengwuliu", "haihongwangsong", "shangda",
      "saiaodi", "sxhongmajia", "shenganwuliu", "suijiawuliu",
      "tiandihuayu", "tiantian", "tnt", "tnten", "tonghetianxia",
      "ups", "usps", "wanjiawuliu", "wxwl", 
      "weitepai", "xinbangwuliu", "xinfengwuliu", 
      "xinhongyukuaidi", "neweggozzo", "hkpost", "yuantong", "yunda",
      "yuntongkuaidi", "youzhengguonei", "youzhengguoji",
      "yuanchengwuliu", "yafengsudi", "yibangwuliu", "youshuwuliu", 
      "yuanweifeng", "yuanzhijiecheng", "yuefengwuliu", "yuananda", 
      "yuanfeihangwuliu", "yinjiesudi", "yitongfeihong", "zhongtong", 
      "zhaijisong", "zhongtiewuliu", "ztky", "zhongyouwuliu", "zhongxinda",
      "zhongsukuaidi", "zhimakaimen", "zhengzhoujianhua", "zhongtianwanyun"
    };
    
    /**
     * Chinese display names in the same order as ExpressID. Some carriers appear twice under
     * separate IDs, such as "ems" shown as "EMS" and "emsen" as "EMS(英)", or "shunfeng" and
     * "shunfengen".
     */
    public static String[] ExpressName = {
      "AAE", "澳大利亚邮政", "安信达", "百福东方", "BHT", 
      "邦送物流", "中国东方", "城市100", "传喜物流", 
      "加拿大邮政", "大田物流", "德邦物流", "DPEX", "DHL",
      "D速快递", "递四方", "EMS", "EMS(英)", "Fedex(国际)",
      "FedEx-美国", "飞康达物流", "飞快达", "风行天下", "飞豹快递",
      "港中能达速递", "国通快递", "广东邮政", "GLS", 
      "共速达", "汇通快运", "恒路物流",
      "华夏龙物流", "海外环球", "河北建华", "海盟速递", 
      "华企快运", "佳吉物流", "佳怡物流", "加运美", "京广速递", 
      "急先达", "晋越快递", "捷特快递", "金大物流", "嘉里大通", 
      "快捷速递", "康力物流", "跨越物流", 
      "联昊通物流", "龙邦物流", "蓝镖快递", "乐捷递",
      "联邦快递(国内)", "立即送", "隆浪快递", "民航快递", 
      "门对门", "美国快递", "明亮物流", "OCS", 
      "onTrac", "全晨快递", "全际通", "全日通", "全一快递", 
      "全峰快递", "七天连锁", "如风达快递", "申通E物流", 
      "顺丰速递", "顺丰快递(英)", "三态速递", "盛辉物流", "速尔物流",
      "盛丰物流", "山东海红", "上大物流", "赛澳递", 
      "山西红马甲", "圣安物流", "穗佳物流",
      "天地华宇", "天天快递", "TNT(中)", "TNT(英)", "通和天下", 
      "UPS", "USPS", "万家物流", "万象物流", 
      "微特派", "新邦物流", "信丰物流", 
      "鑫飞鸿", "新蛋奥硕物流", "香港邮政", "圆通速递", "韵达快运",
      "运通快递", "中国邮政", "邮政国际", "远成物流", 
      "亚风速递", "一邦速递", "优速物流", "源伟丰快递", 
      "元智捷诚", "越丰物流", "源安达", "原飞航", 
      "银捷速递", "一统飞鸿", "中通速递", "宅急送", 
      "中铁物流", "中铁快运", "中邮物流", "忠信达", 
      "中速快件", "芝麻开门", "郑州建华", "中天万运"
    };
    
    /**
     * Logo keys, again matched by position. Several carriers share one key, for example both EMS
     * entries use "ems" and both FedEx entries use "fedex". Carriers without their own key use
     * "default", so values here are not unique and cannot be used to find a carrier.
     */
    public static String[] ExpressLogo = {
      "aae", "auspost", "axd", "bfdf", "bht", "bangsong", "coe", "city100", "chuanxi", "canpost",
      "dtwl", "dbwl", "dpex", "dhl", "dskd", "disifang",
      "ems", "ems", "fedex", "fedex", "fkd", "default", "default", "feibao", "ndkd", "guotong",
      "default", "default", "gongsuda", "htky", "hlwl",
      "hxlwl", "hwhq", "hebeijianhua", "haimengsudi", "huaqikuaiyun",
      "jjwl", "jywl", "jym", "jgsd", "jxd", "jykd", "jiete", "jdwl", "jialidatong",
      "kjkd", "kangliwuliu", "kuayue",
      "lhtwl", "lb", "lanb", "ljd", "lianb", "lijisong", "longlang", 
      "mhkd", "menduimen", "meiguokuaidi", "bright", "ocs", "ontrac", "qckd", "qjt", "qrt", "qy",
      "qfkd", "sevendays", "rufengda", "st", "sf", "sf", "stsd", "sh", "sewl", "sfwl",
      "shandonghaihong", "shangda", "saiaodi", "sxhongmajia", "shenganwuliu", "suijia", "tdhy", "tt",
      "tnt", "tnt", "tonghetianxia", "ups", "usps", "wj", "wx", "weitepai",
      "xbwl", "xfwl", "xfh", "neweggozzo", "hkpost", "yt", "yd", "ytkd",
      "yzgn", "yzgn", "ycwl", "yfsd", "default", "yskd", "default", "yzjc", "yfwl",
      "yad", "yfh", "yinjiesudi", "yitongfeihong", "zt", "zjs", "ztwl",
      "ztky", "zywl", "zxd", "zhongsukuaidi", "zhimakaimen", "zhengzhoujianhua", "zhongtian"
      };
    
    /**
     * A shortlist of eleven carrier IDs, each also present in ExpressID. It holds IDs only, so a
     * name or logo for one of these is found through the ID's position in ExpressID.
     */
    public static String[] CommonExpressID = {
      "shentong", "yunda", "shunfeng", "yuantong", "zhongtong", "ems", "tiantian",
      "zhaijisong", "youzhengguonei", "fedex", "dhl"      
    };    
}
