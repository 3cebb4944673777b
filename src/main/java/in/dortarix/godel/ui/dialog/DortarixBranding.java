package in.dortarix.godel.ui.dialog;

/**
 * Branding that the host app hands to the browser fragment (setupBrandingInterface); the host
 * implements it, and no member of it is called here.
 */
public interface DortarixBranding {
}
