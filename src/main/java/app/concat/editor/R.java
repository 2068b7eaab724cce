package app.concat.editor;

public final class R {

    private R() {
    }

    public static final class array {

        public static int concat_language_names = 0x7f010000;

        public static int concat_language_tags = 0x7f010001;

        private array() {
        }
    }

    public static final class font {

        public static int inter_bold = 0x7f060000;

        public static int inter_regular = 0x7f060001;

        public static int inter_semibold = 0x7f060002;

        private font() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {
        }
    }

    public static final class string {

        public static int captionStyle_box = 0x7f0b0008;

        public static int captionStyle_classic = 0x7f0b0009;

        public static int captionStyle_flash = 0x7f0b000a;

        public static int captionStyle_highlight = 0x7f0b000b;

        public static int captionStyle_karaoke = 0x7f0b000c;

        public static int captionStyle_pop = 0x7f0b000d;

        public static int captionStyle_subtle = 0x7f0b000e;

        public static int captions_asTheStyle = 0x7f0b000f;

        public static int captions_captions = 0x7f0b0010;

        public static int captions_importSrt = 0x7f0b0011;

        public static int captions_splitOneWord = 0x7f0b0012;

        public static int captions_splitShort = 0x7f0b0013;

        public static int captions_splitTwoLines = 0x7f0b0014;

        public static int captions_wordsOnScreen = 0x7f0b0015;

        public static int clipInspector_background = 0x7f0b0016;

        public static int clipInspector_backgroundBlur = 0x7f0b0017;

        public static int clipInspector_crop = 0x7f0b0018;

        public static int clipInspector_fadeIn = 0x7f0b0019;

        public static int clipInspector_fadeOut = 0x7f0b001a;

        public static int clipInspector_feather = 0x7f0b001b;

        public static int clipInspector_transition = 0x7f0b001c;

        public static int common_adjust = 0x7f0b001f;

        public static int common_all = 0x7f0b0020;

        public static int common_audio = 0x7f0b0021;

        public static int common_auto = 0x7f0b0022;

        public static int common_bottom = 0x7f0b0023;

        public static int common_cancel = 0x7f0b0024;

        public static int common_delete = 0x7f0b0025;

        public static int common_effects = 0x7f0b0026;

        public static int common_export = 0x7f0b0027;

        public static int common_frameRate = 0x7f0b0028;

        public static int common_language = 0x7f0b0029;

        public static int common_left = 0x7f0b002a;

        public static int common_media = 0x7f0b002b;

        public static int common_model = 0x7f0b002c;

        public static int common_name = 0x7f0b002d;

        public static int common_opacity = 0x7f0b002e;

        public static int common_remove = 0x7f0b002f;

        public static int common_reverse = 0x7f0b0030;

        public static int common_right = 0x7f0b0031;

        public static int common_settings = 0x7f0b0032;

        public static int common_size = 0x7f0b0033;

        public static int common_speed = 0x7f0b0034;

        public static int common_text = 0x7f0b0035;

        public static int common_top = 0x7f0b0036;

        public static int export_asTheTimeline = 0x7f0b003a;

        public static int export_browse = 0x7f0b003b;

        public static int export_replace = 0x7f0b003c;

        public static int export_resolution = 0x7f0b003d;

        public static int mask_circle = 0x7f0b007a;

        public static int mask_heart = 0x7f0b007b;

        public static int mask_star = 0x7f0b007c;

        public static int mask_title = 0x7f0b007d;

        public static int mediaPane_autoCaptions = 0x7f0b007e;

        public static int mediaPane_filters = 0x7f0b007f;

        public static int mediaPane_import = 0x7f0b0080;

        public static int mediaPane_shapeArrow = 0x7f0b0081;

        public static int mediaPane_shapeCircle = 0x7f0b0082;

        public static int mediaPane_shapeDoubleArrow = 0x7f0b0083;

        public static int mediaPane_shapeHeart = 0x7f0b0084;

        public static int mediaPane_shapeHexagon = 0x7f0b0085;

        public static int mediaPane_shapeLine = 0x7f0b0086;

        public static int mediaPane_shapeParallelogram = 0x7f0b0087;

        public static int mediaPane_shapePentagon = 0x7f0b0088;

        public static int mediaPane_shapePill = 0x7f0b0089;

        public static int mediaPane_shapeRing = 0x7f0b008a;

        public static int mediaPane_shapeRounded = 0x7f0b008b;

        public static int mediaPane_shapeSquare = 0x7f0b008c;

        public static int mediaPane_shapeStar = 0x7f0b008d;

        public static int mediaPane_shapeTrapezoid = 0x7f0b008e;

        public static int mediaPane_shapeTriangle = 0x7f0b008f;

        public static int mediaPane_stickers = 0x7f0b0090;

        public static int mediaPane_templates = 0x7f0b0091;

        public static int mediaPane_transitions = 0x7f0b0092;

        public static int motion_breathe = 0x7f0b0093;

        public static int motion_drop = 0x7f0b0094;

        public static int motion_fade = 0x7f0b0095;

        public static int motion_flicker = 0x7f0b0096;

        public static int motion_flip = 0x7f0b0097;

        public static int motion_float = 0x7f0b0098;

        public static int motion_heartbeat = 0x7f0b0099;

        public static int motion_in = 0x7f0b009a;

        public static int motion_jitter = 0x7f0b009b;

        public static int motion_length = 0x7f0b009c;

        public static int motion_loop = 0x7f0b009d;

        public static int motion_out = 0x7f0b009e;

        public static int motion_pop = 0x7f0b009f;

        public static int motion_pulse = 0x7f0b00a0;

        public static int motion_rise = 0x7f0b00a1;

        public static int motion_spin = 0x7f0b00a2;

        public static int motion_squash = 0x7f0b00a3;

        public static int motion_sway = 0x7f0b00a4;

        public static int motion_swing = 0x7f0b00a5;

        public static int motion_wiggle = 0x7f0b00a6;

        public static int phoneCaptions_arabic = 0x7f0b00a9;

        public static int phoneCaptions_carriesOn = 0x7f0b00aa;

        public static int phoneCaptions_clip = 0x7f0b00ab;

        public static int phoneCaptions_clipAt = 0x7f0b00ac;

        public static int phoneCaptions_didNotStart = 0x7f0b00ad;

        public static int phoneCaptions_discard = 0x7f0b00ae;

        public static int phoneCaptions_dutch = 0x7f0b00af;

        public static int phoneCaptions_english = 0x7f0b00b0;

        public static int phoneCaptions_german = 0x7f0b00b1;

        public static int phoneCaptions_korean = 0x7f0b00b2;

        public static int phoneCaptions_linesHeard = 0x7f0b00b3;

        public static int phoneCaptions_noSound = 0x7f0b00b4;

        public static int phoneCaptions_nothingSaid = 0x7f0b00b5;

        public static int phoneCaptions_oneLineHeard = 0x7f0b00b6;

        public static int phoneCaptions_place = 0x7f0b00b7;

        public static int phoneCaptions_russian = 0x7f0b00b8;

        public static int phoneCaptions_speechModel = 0x7f0b00b9;

        public static int phoneCaptions_transcribe = 0x7f0b00ba;

        public static int phoneCaptions_turkish = 0x7f0b00bb;

        public static int phoneCaptions_urdu = 0x7f0b00bc;

        public static int phoneCatalogue_didNotLoad = 0x7f0b00bd;

        public static int phoneCatalogue_nothingApplied = 0x7f0b00be;

        public static int phoneCatalogue_nothingMatches = 0x7f0b00bf;

        public static int phoneCatalogue_nothingToAdjust = 0x7f0b00c0;

        public static int phoneCatalogue_search = 0x7f0b00c1;

        public static int phoneCatalogue_selectToAdjust = 0x7f0b00c2;

        public static int phoneCatalogue_selectToApply = 0x7f0b00c3;

        public static int phoneClipLook_allAlong = 0x7f0b00c4;

        public static int phoneClipLook_animation = 0x7f0b00c5;

        public static int phoneClipLook_band = 0x7f0b00c6;

        public static int phoneClipLook_box = 0x7f0b00c7;

        public static int phoneClipLook_comesOn = 0x7f0b00c8;

        public static int phoneClipLook_goesOff = 0x7f0b00c9;

        public static int phoneClipLook_keepInside = 0x7f0b00ca;

        public static int phoneClipLook_keepOutside = 0x7f0b00cb;

        public static int phoneClipLook_oneLap = 0x7f0b00cc;

        public static int phoneClipLook_slideDown = 0x7f0b00cd;

        public static int phoneClipLook_slideLeft = 0x7f0b00ce;

        public static int phoneClipLook_slideRight = 0x7f0b00cf;

        public static int phoneClipLook_slideUp = 0x7f0b00d0;

        public static int phoneClipLook_zoomIn = 0x7f0b00d1;

        public static int phoneClipLook_zoomOut = 0x7f0b00d2;

        public static int phoneCommon_back = 0x7f0b00d3;

        public static int phoneCommon_done = 0x7f0b00d4;

        public static int phoneCommon_loading = 0x7f0b00d5;

        public static int phoneCommon_none = 0x7f0b00d6;

        public static int phoneCommon_ok = 0x7f0b00d7;

        public static int phoneCommon_rename = 0x7f0b00d8;

        public static int phoneCommon_reset = 0x7f0b00d9;

        public static int phoneCommon_search = 0x7f0b00da;

        public static int phoneCommon_volume = 0x7f0b00db;

        public static int phoneCover_fromPhotos = 0x7f0b00dc;

        public static int phoneCover_image = 0x7f0b00dd;

        public static int phoneCover_named = 0x7f0b00de;

        public static int phoneCover_thisFrame = 0x7f0b00df;

        public static int phoneCover_title = 0x7f0b00e0;

        public static int phoneCover_unnamed = 0x7f0b00e1;

        public static int phoneCover_useEdits = 0x7f0b00e2;

        public static int phoneEditor_aspect = 0x7f0b00e3;

        public static int phoneEditor_change = 0x7f0b00e4;

        public static int phoneEditor_didNotWork = 0x7f0b00e5;

        public static int phoneEditor_exportNotStarted = 0x7f0b00e6;

        public static int phoneEditor_exportSettings = 0x7f0b00e7;

        public static int phoneEditor_fullScreen = 0x7f0b00e8;

        public static int phoneEditor_keyframe = 0x7f0b00e9;

        public static int phoneEditor_leaveFullScreen = 0x7f0b00ea;

        public static int phoneEditor_move = 0x7f0b00eb;

        public static int phoneEditor_moveInsideToFreeze = 0x7f0b00ec;

        public static int phoneEditor_overlay = 0x7f0b00ed;

        public static int phoneEditor_reverseNotStarted = 0x7f0b00ee;

        public static int phoneEditor_reverseRunning = 0x7f0b00ef;

        public static int phoneEditor_reversing = 0x7f0b00f0;

        public static int phoneEditor_saveAndClose = 0x7f0b00f1;

        public static int phoneEditor_selectClipFirst = 0x7f0b00f2;

        public static int phoneEditor_slowerPreview = 0x7f0b00f3;

        public static int phoneEditor_split = 0x7f0b00f4;

        public static int phoneEditor_sticker = 0x7f0b00f5;

        public static int phoneEditor_trim = 0x7f0b00f6;

        public static int phoneEditor_unmute = 0x7f0b00f7;

        public static int phoneEditor_wouldNotOpen = 0x7f0b00f8;

        public static int phoneEngineFailed_body = 0x7f0b00f9;

        public static int phoneEngineFailed_title = 0x7f0b00fa;

        public static int phoneEngine_noEngine = 0x7f0b00fb;

        public static int phoneEngine_wouldNotStart = 0x7f0b00fc;

        public static int phoneExport_alreadyRunning = 0x7f0b00fd;

        public static int phoneExport_cancelled = 0x7f0b00fe;

        public static int phoneExport_channel = 0x7f0b00ff;

        public static int phoneExport_estimate = 0x7f0b0100;

        public static int phoneExport_higher = 0x7f0b0101;

        public static int phoneExport_quality = 0x7f0b0102;

        public static int phoneExport_recommended = 0x7f0b0103;

        public static int phoneExport_savedInAppOnly = 0x7f0b0104;

        public static int phoneExport_savedToMovies = 0x7f0b0105;

        public static int phoneExport_shareVideo = 0x7f0b0106;

        public static int phoneExport_smaller = 0x7f0b0107;

        public static int phoneJobs_didNotWork = 0x7f0b0108;

        public static int phoneModels_builtIn = 0x7f0b0109;

        public static int phonePanels_addText = 0x7f0b010a;

        public static int phonePanels_aspectRatio = 0x7f0b010b;

        public static int phonePanels_backgroundNote = 0x7f0b010c;

        public static int phonePanels_black = 0x7f0b010d;

        public static int phonePanels_caption = 0x7f0b010e;

        public static int phonePanels_captionNote = 0x7f0b010f;

        public static int phonePanels_duration = 0x7f0b0110;

        public static int phonePanels_enterText = 0x7f0b0111;

        public static int phonePanels_muteClip = 0x7f0b0112;

        public static int phonePanels_mutedTap = 0x7f0b0113;

        public static int phoneProjects_copyFailed = 0x7f0b0114;

        public static int phoneProjects_copyName = 0x7f0b0115;

        public static int phoneProjects_defaultName = 0x7f0b0116;

        public static int phoneProjects_deleteBody = 0x7f0b0117;

        public static int phoneProjects_deleteTitle = 0x7f0b0118;

        public static int phoneProjects_inMemory = 0x7f0b0119;

        public static int phoneProjects_newTagline = 0x7f0b011a;

        public static int phoneProjects_noMatch = 0x7f0b011b;

        public static int phoneProjects_none = 0x7f0b011c;

        public static int phoneProjects_projects = 0x7f0b011d;

        public static int phoneProjects_renameProject = 0x7f0b011e;

        public static int phoneProjects_stopSearching = 0x7f0b011f;

        public static int phoneProjects_untitled = 0x7f0b0120;

        public static int phoneSettings_app = 0x7f0b0121;

        public static int phoneSettings_captionsModels = 0x7f0b0122;

        public static int phoneSettings_copied = 0x7f0b0123;

        public static int phoneSettings_copyDetails = 0x7f0b0124;

        public static int phoneSettings_deleteModel = 0x7f0b0125;

        public static int phoneSettings_keep = 0x7f0b0126;

        public static int phoneSettings_logSubject = 0x7f0b0127;

        public static int phoneSettings_noLog = 0x7f0b0128;

        public static int phoneSettings_readAloudModels = 0x7f0b0129;

        public static int phoneSettings_ready = 0x7f0b012a;

        public static int phoneSettings_shareLog = 0x7f0b012b;

        public static int phoneSheetParts_englishOnly = 0x7f0b012c;

        public static int phoneSheetParts_noModels = 0x7f0b012d;

        public static int phoneSheetParts_unpacking = 0x7f0b012e;

        public static int phoneSheets_cancelled = 0x7f0b012f;

        public static int phoneSheets_carriesOn = 0x7f0b0130;

        public static int phoneSheets_exported = 0x7f0b0131;

        public static int phoneSheets_exporting = 0x7f0b0132;

        public static int phoneSheets_failed = 0x7f0b0133;

        public static int phoneSheets_progress = 0x7f0b0134;

        public static int phoneSheets_share = 0x7f0b0135;

        public static int phoneSpeech_didNotStart = 0x7f0b0136;

        public static int phoneSpeech_hint = 0x7f0b0137;

        public static int phoneSpeech_phoneDefault = 0x7f0b0138;

        public static int phoneSpeech_readAloud = 0x7f0b0139;

        public static int phoneSpeech_speak = 0x7f0b013a;

        public static int phoneStickers_add = 0x7f0b013b;

        public static int phoneStickers_none = 0x7f0b013c;

        public static int phoneTemplates_needsFiles = 0x7f0b013d;

        public static int phoneTemplates_none = 0x7f0b013e;

        public static int phoneTemplates_oneSlot = 0x7f0b013f;

        public static int phoneTemplates_saveAs = 0x7f0b0140;

        public static int phoneTemplates_savedNoSlots = 0x7f0b0141;

        public static int phoneTemplates_slot = 0x7f0b0142;

        public static int phoneTemplates_slots = 0x7f0b0143;

        public static int phoneTimeline_addMedia = 0x7f0b0144;

        public static int phoneTimeline_muted = 0x7f0b0145;

        public static int phoneVoiceover_discard = 0x7f0b0146;

        public static int phoneVoiceover_hint = 0x7f0b0147;

        public static int phoneVoiceover_micFailed = 0x7f0b0148;

        public static int phoneVoiceover_rec = 0x7f0b0149;

        public static int phoneVoiceover_recording = 0x7f0b014a;

        public static int phoneVoiceover_stopAndPlace = 0x7f0b014b;

        public static int previewPane_pause = 0x7f0b014c;

        public static int previewPane_play = 0x7f0b014d;

        public static int settings_about = 0x7f0b0151;

        public static int settings_download = 0x7f0b0152;

        public static int settings_language = 0x7f0b0153;

        public static int settings_phoneLanguage = 0x7f0b0154;

        public static int sounds_sounds = 0x7f0b0155;

        public static int speech_chinese = 0x7f0b0156;

        public static int speech_french = 0x7f0b0157;

        public static int speech_hindi = 0x7f0b0158;

        public static int speech_italian = 0x7f0b0159;

        public static int speech_japanese = 0x7f0b015a;

        public static int speech_portuguese = 0x7f0b015b;

        public static int speech_spanish = 0x7f0b015c;

        public static int speech_textToSpeech = 0x7f0b015d;

        public static int speech_theSelectedClipsVoice = 0x7f0b015e;

        public static int speech_voice = 0x7f0b015f;

        public static int start_create = 0x7f0b0160;

        public static int start_newProject = 0x7f0b0161;

        public static int start_searchProjects = 0x7f0b0162;

        public static int studio_duplicate = 0x7f0b0167;

        public static int studio_mute = 0x7f0b0168;

        public static int studio_redo = 0x7f0b0169;

        public static int studio_savedTemplate = 0x7f0b016a;

        public static int studio_undo = 0x7f0b016b;

        public static int textPanel_bold = 0x7f0b016f;

        public static int textPanel_regular = 0x7f0b0170;

        public static int textPanel_style = 0x7f0b0171;

        public static int timelinePane_freeze = 0x7f0b0172;

        public static int titleBar_edit = 0x7f0b0173;

        public static int trackHeader_more = 0x7f0b0176;

        public static int voice_sound = 0x7f0b0177;

        public static int voiceover_close = 0x7f0b0178;

        public static int voiceover_title = 0x7f0b0179;

        private string() {
        }
    }

    public static final class xml {

        public static int file_paths = 0x7f0e0000;

        public static int locales_config = 0x7f0e0001;

        private xml() {
        }
    }
}
