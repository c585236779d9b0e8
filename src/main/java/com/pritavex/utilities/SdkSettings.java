/*
 * Holds SDK-wide settings: the application, deployment key, app version, debug, offline and
 * opt-out flags, and referrer, all set at construction. The validation result starts false.
 * Package-private setters let code in this package record that result and replace the deployment
 * key, and the app version has a public setter.
 */
package com.pritavex.utilities;

import android.app.Application;

import java.io.Serializable;

public class SdkSettings implements Serializable
{
   /**
    * The fixed id means serialization compatibility checks use 1 instead of a value computed from
    * the class shape.
    */
   private static final long serialVersionUID = 1L;
   private Application       application    = null;
   private boolean           debugMode        = false;
   private boolean           offlineMode      = false;
   private boolean validationResult = false;
   private boolean optOut = false;
   private String deploymentKey = null;
   private String appVersion = null;
   private String referrer = null;

   //Focusing specifically on the sdk-level scope variables as part of the SDK Settings
   public SdkSettings(Application application, String dk, String appVersion, boolean debug, boolean offline, boolean optout, String referrer)
   {
      this.application = application;
      this.deploymentKey = dk;
      this.appVersion = appVersion;
      this.debugMode = debug;
      this.offlineMode = offline;
      this.optOut = optout;
      this.referrer = referrer;

   }

   public Application getApplication() {
      return this.application;
   }

   public String getAppVersion() {
      return appVersion;
   }

   /**
    * The primitive field is boxed on return, so this getter never returns null.
    */
   public Boolean getValidationResult() {
      return validationResult;
   }
   public boolean isDebugMode() {
      return debugMode;
   }
   public boolean isOfflineMode() {
      return offlineMode;
   }

   public boolean isOptOut() {
      return optOut;
   }

   /**
    * The parameter is a boxed Boolean, and passing null throws NullPointerException when it is
    * unboxed into the primitive field.
    */
   void setValidationResult(Boolean validationResult) {
      this.validationResult = validationResult;
   }

   public String getDeploymentKey() {
      return deploymentKey;
   }

   public String getReferrer() {
      return this.referrer;
   }

   void setDeploymentKey(String deploymentKey) {
      this.deploymentKey = deploymentKey;
   }

   public void setAppVersion(String appVersion) {
      this.appVersion = appVersion;
   }
}
