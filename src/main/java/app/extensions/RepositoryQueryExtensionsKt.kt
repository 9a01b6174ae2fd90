@file:JvmName("RepositoryQueryExtensionsKt")

package app.extensions

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.RepositoryQuery

/**
 * Returns true if the query's repository type is [Repository.Type.MY_MAP] or [Repository.Type.PURCHASES].
 */
fun RepositoryQuery.supportsDifferentOoiTypes(): Boolean {
	// Every other repository type returns false.
	return type == Repository.Type.MY_MAP || type == Repository.Type.PURCHASES
}
