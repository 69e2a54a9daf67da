package j

/** The minified name some files use for appcompat's AlertDialog (package j = androidx.appcompat.app). */
typealias g_2 = androidx.appcompat.app.AlertDialog
