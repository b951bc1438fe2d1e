// Game string data containing Chinese (Simplified) localized strings

public final class StringTable {
    
	/**
	 * Three entries, each built from lines joined with + and ending in a newline. The comma after
	 * the last entry is allowed by Java's initializer syntax and adds no element, so the array
	 * holds three strings. The same holds for the dialogue arrays below.
	 */
	public static final String[] aboutText = {
		"关于\n",
		"Example Publisher\n" +
		"代理发行\n",
		"发行商网站:\n" +
		"http://www.publisher.example\n" +
		"客服电话:\n" +
		"000-00000000\n" +
		"客服EMAIL:\n" +
		"support@publisher.example\n" +
		"开发商:\n" +
		"Example Studio公司\n",	
	};

    /**
     * Twelve region names, the same count as the STR_MISSION0 to STR_MISSION11 keys. Entries are
     * reached by position, so inserting or reordering one shifts every later index.
     */
    public static final String[] regionNames = {
        "中美", "中美2", "西南亚", "东欧1", "中东", "北欧",
        "中东2", "东南亚", "东欧2", "西南亚2", "西非", "北极圈"
    };

    /**
     * Eleven labels, with the OK label at both index 2 and index 3. Every label from index 4
     * onward depends on both being present.
     */
    public static final String[] buttonLabels = {
        "返回", "退出", "确定", "确定", "菜单", "继续",
        "开火", "购买", "是", "否", "跳过"
    };

    /**
     * A title followed by the question asking whether to continue from the last save point.
     */
    public static final String[] resumePrompt = {
        "存储的任务", "从上一次的存盘点继续吗？"
    };
	    
    /**
     * One element only: role headings, each followed by the names under them, joined with newlines
     * into a single string.
     */
    public static final String[] creditsText = {
	    "游戏设计:\n" +
	    "Alan Reed\n" +
	    "Brian Cole\n"+
	    "程序:\n"+
	    "Carl Dunn\n" +
	    "David Ford\n" +
	    "Evan Grant\n"+
	    "美工:\n"+
	    "Frank Hall\n" +
	    "George King\n" +
	    "Henry Lane\n" +
	    "Ian Moore\n"+
	    "剧本:\n"+
	    "Julia Nash\n" +
	    "测试:\n" +
	    "Kevin Owen\n" +
	    "Laura Price\n" +
	    "Mark Quinn\n"+
	    "产品经理:\n"+
	    "Nora Scott\n" +
	    "制片人:\n" +
	    "Carl Dunn\n" +
	    "Mark Quinn\n"
	};
	/**
	 * Holds a single space rather than an empty string. It is what STR_EDIT resolves to.
	 */
	public static final String[] blankLine = {" "};

    /**
     * Index 0 is the shop title, and indices 1 to 4 are greetings from the shopkeeper.
     */
    public static final String[] shopMessages = {
        "商店",
        "你不是军人，不是商人。你是什么？迷路的旅行者吗？",
        "我这里有一些不错的便宜货。",
        "我这里有一些刻有你名字的子弹！特殊报价给你。",
        "你杀的人还不够多么？疯狂的美国佬。"
    };

    /**
     * Five parting lines, the same count as the greetings in shopMessages.
     */
    public static final String[] shopQuotes = {
        "当你获得更多的金钱后再来吧",
        "祝你快速消灭敌人。",
        "记住物尽其用。",
        "如果你这次没有死掉，也许我可以再卖给你一些。",
        "不要被杀，我可不愿丢掉我最好的顾客。"
    };

    /**
     * Indices 1 and 23 are empty strings that keep their slots, so the hints from index 19 onward
     * stay at fixed positions. The last entry, index 30, is the retry label.
     */
    public static final String[] gameMessages = {
        "正在加载",
        "",
        "继续",
        "声音",
        "震动",
        "主菜单",
        "开",
        "关",
        "退出",
        "取消",
        "声音开",
        "声音关",
        "任务终止",
        "任务完成",
        "怒",
        "啊!",
        "救命!",
        "谢谢你!",
        "50美元",
        "避免接触铁丝网，它们会伤到兰博。",
        "射击破坏建筑物和其他物体得到奖励分数。",
        "射击破坏监狱来解放那些战俘。",
        "避免踏进雷区，碰到地雷会引起爆炸。",
        "",
        "摧毁木箱会获得血瓶。",
        "破坏建筑物通常可以得到额外的武器和金钱。",
        "走到战俘的位置来营救他们。",
        "按屏幕上方左软键来切换武器。",
        "小心那些自杀者，他们会在爆炸之前冲向你。",
        "金钱可以在商店购买武器和弹药。",
        "重试"
	};

    /**
     * Resolved by STR_GAME_OVER. Indices 0 to 2 are headings, 3 to 7 are five ratings from worst
     * to best, 8 to 10 announce unlocked modes, and 11 is empty.
     */
    public static final String[] scoreRatings = {
        "任务完成", "总成绩", "排名", "很差", "一般", "好的", "很好", "非常好",
        "祝贺你！幸存模式现在已经打开!", "祝贺你！困难模式已经打开！",
        "祝贺你！绿色贝雷帽模式已经打开！", ""
    };

    /**
     * Fragments of one sentence: the rank prefix, the phrase that introduces the score, and a
     * period. These are followed by the nickname prompt and a default player name.
     */
    public static final String[] highScoreLabels = {
        "好!你的排名是#", "以分数", ".", "输入你的昵称: ", "玩家"
    };

    /**
     * A heading and a single body string; the body's last line has no trailing newline.
     */
    public static final String[] instructionsText = {
    	"说明:",
    	
		"<简介>\n" +
		"重塑经典铁血战士的形象，史泰龙重装上阵！\n"+	
		"<使用规则>\n" +
		"游戏中延续了电影原作火暴的战斗风格。您将转战世界各地，除了电影中的越南，阿富汗以及中美森林的战争外，还加上了欧洲风貌甚至是北极探险。\n"+
		"<操作方法>\n" +
		"方向键来向上，左，右，下移动，\n"+
		"中间确认键或 - 开火，\n"+
		"左软键 - 更换武器"
	};

    /**
     * Resolved by STR_LOADING_MESSAGES: twelve tips, with the rocket launcher tip at both index 0
     * and index 6.
     */
    public static final String[] weaponTips = {
        "火箭炮可以以任何角度瞄准。",
        "破坏那些桶会引起周围的物体爆炸。",
        "快速射杀3个敌人激发兰博的斗志。",
        "兰博在怒的情况下杀敌的分数会大幅增加。",
        "在近距离情况下兰博的猎刀会非常有效。",
        "在敌人靠近的情况下兰博会自动切换到猎刀模式。",
        "火箭炮可以以任何角度瞄准。",
        "破坏树木会让周围的树木也爆炸。",
        "射击建筑物周围的人体炸弹也会消灭他们。",
        "购买幸运符会让兰博的健康增加50%。",
        "在卡车停下来之前破坏它，并消灭所有的敌人。",
        "敌人碰到地雷一样会被炸死。"
    };
	
    /**
     * Nineteen labels. Sound and vibration each have separate on and off entries, at indices 7 to
     * 10, rather than one label with a state.
     */
    public static final String[] menuLabels = {
        "开始", "普通", "困难", "绿色贝雷帽", "分数", "说明", "选项",
        "声音开", "声音关", "震动开", "震动关","关于",
        "制作人员", "战役模式", "幸存模式", "退出", "取消", "我的分数","更换姓名"
    };

    /**
     * A one-element array holding an empty string, which STR_MISSION maps to.
     */
    public static final String[] emptyStrings = {""};
    
	/**
	 * Each line starts with a one-letter speaker tag and a colon before the spoken text. This
	 * array is what STR_MISSION0 resolves to, and the arrays that follow map to STR_MISSION1
	 * through STR_MISSION11 in order.
	 */
	public static final String[] openingDialogue = {
		"T:兰博, 我们需要你。",
		"R:我的战争很早就结束了",
		"T:上周当我们在中美州的热带雨林跟踪一个叫做德尔托罗的头目时，我们的一个突击队员失踪了！",
		"T:他们不能完成这件工作，但是你可以。",
		"R:如果这是一个骗局，我会干掉你！",
	};
	
	public static final String[] basePlanDialogue = {
		"R:我已经发现了基地，他们被关押为人质。",
		"T:干得好，兰博！",
		"R:等我的信号，救我出来",
		"T:我怎么会知道？",
		"R:这该死的一切！",
	};
	
	public static final String[] lonelyWolfDialogue = {
		"T:孤身闯狼穴。",
		"R:我告诉过你了，我不再杀人了。",
		"T:是时候告诉你你的意义了？",
		"R:那是什么？",
		"T:一个战斗经验丰富的战斗机器！",
		"T:恐怖分子已经偷走了一辆坦克并计划袭击我们的大使馆！",
		"R:好，不过这是最后一次。",
		"T:这里有什么你需要的吗？",
		"R:身体就可以了！",
	};
	
	public static final String[] spyDialogue = {
		"T:兰博不要退缩,美国需要你。",
		"R:看上去有一个政治的事件向我隐瞒了！",
		"T:美国空军在克拉克维亚上空被击落。我们需要你在敌人之前找到他们。",
		"T:战争也许是坏的，但是他们都是好人。",
		"R:只要别让我带走任何照片！",
	};
	
	public static final String[] bunkerDialogue = {
		"T:兰博，你还会回来再执行任务吗？",
		"R:这要看...在那次坎博特的任务后，我不想再和那些幽灵工作。",
		"T:我保证不干涉你， 并且将会以你的方式。",
		"T:我们已经找到了一群以袭击美国为目标的狂热的自杀者的训练营。",
		"T:他们已伪装成了普通的平民。",
	};
	
	public static final String[] nuclearDialogue = {
		"T:在上次任务之后，你并没有为我们留下什么？",
		"R:仅仅身体！",
		"T:恐怖分子已经在北极圈占领了一个核子工厂，他们计划把得到的铀卖给出价更好的买家。",
		"R:如果你出卖我，我会成为你的梦靥。",
		"T:这是一个被看管的民房，所以里面可能有许多人质需要解救。",
	};
	
	public static final String[] rescueDialogue = {
		"T:恐怖分子俘获了援救工人的护卫，并计划处死他们除非他们的要求得到满足。",
		"R:我想去！",
		"T:军队想让你侦查这个地区并返回报告。",
		"R:你知道这不是我工作的方式！",
		"T:我就靠你了。",
	};
	
	public static final String[] eastAsiaDialogue = {
		"T:你就要回家了，兰博。",
		"R:东南亚？", 
		"T:没人比你更熟悉那里了！",
		"R:那是因为我的战友都死在了那里！",
		"T:一个屠杀了成千上万平民的独裁者逃到了那里的边界，并藏匿在那里的丛林里。",
		"R:谁会赢？", 
		"T:我让你做决定！",
	};
	
	public static final String[] bordertownDialogue = {
		"T:造反者把人质关到了一个边界的小镇，他们要求独立。",
		"T:政府无能为力，该我们行动了！",
		"R:好，但我会以自己的方式来解决。",
		"T:我很抱歉把你卷入到了这场倒霉的事情中。",
		"R:你知道这一切！",
	};
	
	public static final String[] finalMissionDialogue = {
		"T:我很抱歉你最后的任务是在一个地狱般的地方。",
		"R:更坏的环境我都待过。",
		"T:我知道，兰博。",
		"T:我们已经找到了那个袭击美国的恐怖分子头目的藏身之处。",
		"T:如果你被捕，政府不会出面的。",
		"R:我已经习惯了。",
	};
	
	public static final String[] republicDialogue = {
		"T:兰博，有情况。",
		"R:你希望我清理掉他们对吗？",
		"T:西非共和国被免职的独裁者雇用了很多唯利是图的家伙，来除掉他们新被选举出来的领导人。",
		"T:在他们发动政变之前必须阻止他们。",
		"R:我是牺牲品吗？", 
		"T:对我来说不是！",
	};
	
	/**
	 * Last of the twelve mission dialogues, reached through STR_MISSION11.
	 */
	public static final String[] airForceDialogue = {
		"T:兰博，空军一号在加拿大北部上空被击落，恐怖分子挟持了总统和全部人质。",
		"R:我的政府之前让我很失望，为什么我要帮忙？",
		"T:不要背叛你的祖国，你只是参加了一场糟糕的战争并成为了英雄。如果这次你成功，你会得到另一枚荣誉奖章。",
		"R:我从来没有想要它们之中的任何一个。",
		"R:我只是希望有人能站出来对我说，你干得好，并能理解我。",
	};

    /**
     * Indices 0 to 2 name the three buyable items, 3 to 5 are field captions, and 6 is the line
     * explaining how mission money is spent.
     */
    public static final String[] shopItemLabels = {
        "弓", "火箭炮", "幸运符", "弹药:", "价格:", "你拥有:",
        "用你每个任务中收集到的金钱来购买额外的武器和弹药，为下一次的任务做准备。"
    };

    /**
     * Same title-plus-question shape as resumePrompt.
     */
    public static final String[] soundPrompt = {
        "声音", "要打开声音吗？"
    };

    // Indexed in parallel with resourceKeys
    public static final String[][] stringTables = {
        aboutText,
        regionNames,
        buttonLabels,
        resumePrompt,
        creditsText,
        blankLine,
        shopMessages,
        shopQuotes,
        gameMessages,
        scoreRatings,
        highScoreLabels,
        instructionsText,
        weaponTips,
        menuLabels,
        emptyStrings,
        openingDialogue,
        basePlanDialogue,
        lonelyWolfDialogue,
        spyDialogue,
        bunkerDialogue,
        nuclearDialogue,
        rescueDialogue,
        eastAsiaDialogue,
        bordertownDialogue,
        finalMissionDialogue,
        republicDialogue,
        airForceDialogue,
        shopItemLabels,
        soundPrompt
    };

    /**
     * Must keep the same length and order as stringTables, because the key at index i names
     * stringTables[i]. All 29 pairs line up this way, for example STR_GAME_MESSAGES with
     * gameMessages at index 8 and STR_MISSION with emptyStrings at index 14. A new table needs its
     * key at the same position.
     */
    public static final String[] resourceKeys = {
        "STR_ABOUT",
        "STR_CHOOSE_MISSION",
        "STR_COMMAND_LABELS",
        "STR_CONTINUE_SCREEN",
        "STR_CREDITS",
        "STR_EDIT",
        "STR_ENTER_SHOP",
        "STR_EXIT_SHOP",
        "STR_GAME_MESSAGES",
        "STR_GAME_OVER",
        "STR_HIGH_SCORES",
        "STR_INSTRUCTIONS",
        "STR_LOADING_MESSAGES",
        "STR_MENU",
        "STR_MISSION",
        "STR_MISSION0",
        "STR_MISSION1",
        "STR_MISSION2",
        "STR_MISSION3",
        "STR_MISSION4",
        "STR_MISSION5",
        "STR_MISSION6",
        "STR_MISSION7",
        "STR_MISSION8",
        "STR_MISSION9",
        "STR_MISSION10",
        "STR_MISSION11",
        "STR_SHOP",
        "STR_SOUND_SCREEN"
    };

    // Returns the string table registered under the given key, or null if none matches
    public static final String[] lookupStrings(String key) {
        // Scans from the last key down to index 0; since no key repeats, the direction does not
        // change which table is found. A null key throws NullPointerException on the first
        // comparison.
        for (int i = resourceKeys.length - 1; i >= 0; i--) {
            // compareTo returns 0 only when every character matches exactly, including case. So
            // "STR_MISSION" matches index 14 and not STR_MISSION0, and "str_shop" matches nothing.
            if (key.compareTo(resourceKeys[i]) == 0) {
                // Returns the shared array itself, so a caller writing into it changes what every
                // later lookup under that key sees.
                return stringTables[i];
            }
        }

        // Reached for any key not in resourceKeys, the empty string included.
        return null;
    }
}
