package com.cyvetor.biziaapp;

public final class R {
	
	private R() {}
	
	public static final class drawable {
		
		private drawable() {}
		
		public static int ic_launcher_background = 2131230836;
		
		public static int ic_launcher_foreground = 2131230837;
	}
	
	public static final class mipmap {
		
		private mipmap() {}
		
		public static int ic_launcher = 2131558400;
		
		public static int ic_launcher_round = 2131558401;
	}
	
	public static final class color {
		
		private color() {}
		
		public static int black = 2131099682;
		
		public static int purple_200 = 2131099740;
		
		public static int purple_500 = 2131099741;
		
		public static int purple_700 = 2131099742;
		
		public static int teal_200 = 2131099755;
		
		public static int teal_700 = 2131099756;
		
		public static int white = 2131099761;
	}
	
	public static final class style {
		
		private style() {}
		
		public static int Theme_BIziaApp = 2131689742;
	}
	
	public static final class xml {
		
		private xml() {}
		
		public static int backup_rules = 2131820544;
		
		public static int data_extraction_rules = 2131820545;
		
		public static int file_paths = 2131820546;
	}
	
	public static final class string {
		
		private string() {}
		
		public static int app_name = 2131623967;
	}
}
