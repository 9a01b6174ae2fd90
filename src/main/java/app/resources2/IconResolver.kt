package app.resources2

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.annotation.AnyRes

object IconResolver {
    /**
     * @return the `android.resource://` URI of the resource as a [String]
     */
    @JvmStatic
    fun getResourceUri(context: Context, @AnyRes resourceId: Int): String {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + resourceId).toString()
    }

    /**
     * Uses [android.content.res.Resources.getIdentifier] to determine whether
     * a resource can be found.
     *
     * @return true if an identifier for the specified resource name of kind [resourceType]
     * is found in the application package
     */
    @JvmStatic
    fun hasResource(context: Context, resourceName: String?, resourceType: String?): Boolean {
        // Relies on getIdentifier returning 0 when nothing matches.
        return getResourceId(context, resourceName, resourceType) != 0
    }

    /**
     * @return the associated resource identifier.
     * Returns `0` if no such resource was found. (`0` is not a valid resource ID.)
     */
    @JvmStatic
    fun getResourceId(context: Context, resourceName: String?, resourceType: String?): Int {
        // Lookup is limited to this app's own package, so resources of other packages are never
        // found here.
        return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
    }

    /**
     * Same lookup as getResourceId, but a missing resource is reported as null instead of 0, so
     * callers can use ?. chains.
     */
    @JvmStatic
    fun getResourceIdOrNull(context: Context, resourceName: String?, resourceType: String?): Int? {
        val resourceId = getResourceId(context, resourceName, resourceType)
        return if (resourceId == 0) null else resourceId
    }

    /**
     * Examines whether this [String] is a local resource link
     *
     * @param uri local resource link
     */
    @JvmStatic
    fun isResourceUri(uri: String?) = uri?.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + "://") == true

    /**
     * see [android.content.res.Resources.getString]
     *
     * @return The string data associated with the resource,
     * or `null` if no string resource with the given name exists
     */
    @JvmStatic
    fun getStringResource(context: Context, resourceName: String?): String? = getResourceIdOrNull(context, resourceName, "string")?.let { context.getString(it) }

    @JvmStatic
    fun isResource(uri: String?) = isResourceUri(uri)

    /** Web addresses (http or https) are loaded as images; anything else names a project icon. */
    @JvmStatic
    fun isUrl(uri: String?) = uri?.startsWith("http://") == true || uri?.startsWith("https://") == true

    @JvmStatic
    fun resolveDrawable(context: Context, @AnyRes resourceId: Int) = androidx.core.content.ContextCompat.getDrawable(context, resourceId)

    /** Ids that are addresses (any scheme) rather than image ids. */
    @JvmStatic
    fun isUri(id: String?) = id?.contains("://") == true

    @JvmStatic
    fun getId(context: Context, resourceName: String?, resourceType: String?): Int = getResourceId(context, resourceName, resourceType)
}
