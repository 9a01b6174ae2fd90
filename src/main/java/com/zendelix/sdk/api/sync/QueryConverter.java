/*
 * Translates a repository-level query into a SyncEngineObjectStoreQuery for the local object
 * store. asObjectStoreQuery copies paging, the id, parent and sync-state filters. From the
 * optional filter query it then reads types, categories, workflow states, sort order, a text
 * search and a bounding box. Each of these is collected into a map keyed by property name, and the
 * maps are handed to the builder in one chain. The built query then goes through the repository
 * query's apply to a QueryConverterAction, so that task and offline queries can rebuild it with
 * extra filters; the action's final query is the result.
 */
package com.zendelix.sdk.api.sync;

import androidx.core.util.Pair;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.OfflineMapsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.OfflineRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PlansRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQueryAction;
import com.zendelix.sdk.api.sync.query.RoutesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialFollowersRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialFollowingRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Creates a new {@link SyncEngineObjectStoreQuery} from a {@link com.zendelix.sdk.api.sync.query.RepositoryQuery} and returns it.
 */
public class QueryConverter {

   /**
    * Map keys below are the property names the object store filters on, such as localId, state,
    * parentId or json.title.
    */
   public static SyncEngineObjectStoreQuery asObjectStoreQuery(final RepositoryQuery fromRepositoryQuery) {
      final SyncEngineObjectStoreQuery.Builder fromBuilder = SyncEngineObjectStoreQuery.builder();

      // A null input yields a query built only from the builder's defaults, with no filters at
      // all.
      if (fromRepositoryQuery == null) {
         return fromBuilder.build();
      }
      
      // Deleted objects are only allowed when DELETED is among the requested sync states. The
      // state filter further down then decides which states actually match.
      if (fromRepositoryQuery.mSyncStates != null && fromRepositoryQuery.mSyncStates.contains(SyncObject.State.DELETED)) {
         fromBuilder.allowDeletedObjects(true);
      }
      fromBuilder.startIndex(fromRepositoryQuery.mStartIndex);
      fromBuilder.count(fromRepositoryQuery.mCount);
      
      final Map<String, String> equalStringProperties = new HashMap<>();
      final Map<String, Set<String>> noneOfStringProperties = new HashMap<>();
      final Map<String, Set<String>> anyOfStringProperties = new HashMap<>();
      // Empty id sets are skipped rather than stored, so an empty excluded or included set adds no
      // localId filter. An included set limits results to those ids, and an excluded set removes
      // them.
      if (fromRepositoryQuery.mExcludedIds != null && !fromRepositoryQuery.mExcludedIds.isEmpty()) {
         noneOfStringProperties.put("localId", fromRepositoryQuery.mExcludedIds);
      }
      if (fromRepositoryQuery.mIncludedIds != null && !fromRepositoryQuery.mIncludedIds.isEmpty()) {
         anyOfStringProperties.put("localId", fromRepositoryQuery.mIncludedIds);
      }
      if (fromRepositoryQuery.mParentId != null) {
         equalStringProperties.put("parentId", fromRepositoryQuery.mParentId);
      }
      // States are matched by their raw string values, and any one of them may match.
      if (fromRepositoryQuery.mSyncStates != null && !fromRepositoryQuery.mSyncStates.isEmpty()) {
         final Set<String> syncStateValues = new HashSet<>();
         for (final SyncObject.State state : fromRepositoryQuery.mSyncStates) {
            syncStateValues.add(state.getRawValue());
         }
         anyOfStringProperties.put("state", syncStateValues);
      }
      
      // FilterQuery
      final Set<String> ooiTypeValues = new HashSet<>();
      final Set<String> categoryIds = new HashSet<>();
      final Set<String> workflowStateValues = new HashSet<>();
      if (fromRepositoryQuery.mFilterQuery != null) {
         final Set<SearchType> types = fromRepositoryQuery.mFilterQuery.getTypes();
         if (types != null) {
            for (final SearchType type : types) {
               // Search types with no OoiType counterpart are dropped. If none map, no json.type
               // filter is added and objects of every type match.
               final OoiType ooiType = type.asOoiType();
               if (ooiType != null) {
                  ooiTypeValues.add(ooiType.mRawValue);
               }
            }
         }

         final Set<String> categories = fromRepositoryQuery.mFilterQuery.getCategories();
         if (categories != null) {
            categoryIds.addAll(categories);
         }
         
         // Workflow states arrive as backend filter strings and are converted to raw workflow
         // values before they are matched against json.meta.workflow.
         final Set<String> states = fromRepositoryQuery.mFilterQuery.getStringValuesSet("states");
         if (states != null) {
            for (final String state : states) {
               workflowStateValues.add(FilterSettingGenerator.convertWorkflowStateFromBackendFilterValue(state).mRawValue);
            }
         }
         
         // Order by some property
         final String orderBy = fromRepositoryQuery.mFilterQuery.getStringValue("sortedBy");
         // The direction comes from a " desc" suffix and the field from the prefix. For example,
         // "rating desc" orders by json.communityInfo.rating descending, while an unrecognised
         // prefix sets only the direction.
         if (orderBy != null) {
            fromBuilder.orderingDescending(orderBy.endsWith(" desc"));
            if (orderBy.startsWith("title")) {
               fromBuilder.orderingProperty("json.title");  // case insensitive
               fromBuilder.orderingLowercase(true);
            }
            else if (orderBy.startsWith("firstPublishedAt")) {
               fromBuilder.orderingProperty("json.meta.timestamp.firstPublishedAt");
            }
            else if (orderBy.startsWith("lastModifiedAt")) {
               fromBuilder.orderingProperty("json.meta.timestamp.lastModifiedAt");
            }
            else if (orderBy.startsWith("createdAt")) {
               // For tracks, a createdAt request sorts by start time. All other repositories use
               // the creation timestamp.
               if (fromRepositoryQuery.getType() == Repository.Type.TRACKS) {
                  fromBuilder.orderingProperty("json.times.startTime");
               }
               else {
                  fromBuilder.orderingProperty("json.meta.timestamp.createdAt");
               }
            }
            else if (orderBy.startsWith("ranking")) {
               fromBuilder.orderingProperty("json.meta.ranking");
            }
            else if (orderBy.startsWith("rating")) {
               fromBuilder.orderingProperty("json.communityInfo.rating");
            }
            else if (orderBy.startsWith("ascent")) {
               fromBuilder.orderingProperty("json.metrics.elevation.ascent");
            }
            else if (orderBy.startsWith("length")) {
               fromBuilder.orderingProperty("json.metrics.length");
            }
         }

         final String searchQuery = fromRepositoryQuery.mFilterQuery.getQuery();
         if (searchQuery != null) {
            // The same regex is tested against the title and both texts. The first element of each
            // Pair is null for plain string properties, and "title" for json.assignees.
            final Map<String, Pair<String, String>> singleRegexStringProperties = new LinkedHashMap<>();
            // The search term is lowercased and wrapped in ".*" for a substring match. For
            // example, "Lake" becomes ".*lake.*". Regex metacharacters in the term are escaped,
            // so they match literally.
            final String regex = ".*" + searchQuery.toLowerCase(Locale.ENGLISH).replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0") + ".*";
            singleRegexStringProperties.put("json.title", new Pair<String, String>(null, regex));
            singleRegexStringProperties.put("json.texts.short", new Pair<String, String>(null, regex));
            singleRegexStringProperties.put("json.texts.long", new Pair<String, String>(null, regex));
            // Task searches also match against the assignees' title.
            if (fromRepositoryQuery.getType() == Repository.Type.TASKS) {
               singleRegexStringProperties.put("json.assignees", new Pair<String, String>("title", regex));
            }
            fromBuilder.regexProperties(singleRegexStringProperties);
         }
      }
      
      // Query
      if (!ooiTypeValues.isEmpty()) {
         // Type, category and workflow filters are only added when at least one value was
         // collected, and each accepts any one of its values.
         anyOfStringProperties.put("json.type", ooiTypeValues);
      }
      if (!categoryIds.isEmpty()) {
         anyOfStringProperties.put("json.category.id", categoryIds);
      }
      if (!workflowStateValues.isEmpty()) {
         anyOfStringProperties.put("json.meta.workflow", workflowStateValues);
      }
      
      // bounding box
      final Map containsBoundingBoxProperties = new LinkedHashMap<>();
      // Both maps stay empty when there is no filter query or no bounding box, so no spatial
      // filter is set.
      final Map intersectsBoundingBoxProperties = new LinkedHashMap<>();
      if (fromRepositoryQuery.mFilterQuery != null) {
         if (fromRepositoryQuery.mFilterQuery.getBoundingBox() != null) {
            // points must lie inside the box, bounding boxes only have to intersect it
            containsBoundingBoxProperties.put("json.point", fromRepositoryQuery.mFilterQuery.getBoundingBox());
            intersectsBoundingBoxProperties.put("json.bbox", fromRepositoryQuery.mFilterQuery.getBoundingBox());
         }
      }

      // All five maps are set in one chain, after every filter above has been collected.
      fromBuilder.equalStringProperties(equalStringProperties)
      .anyOfStringProperties(anyOfStringProperties)
      .noneOfStringProperties(noneOfStringProperties)
      .containedInBoundingBoxProperties(containsBoundingBoxProperties)
      .intersectBoundingBoxProperties(intersectsBoundingBoxProperties);

      // Add Repository-specific parameters
      final QueryConverterAction queryConverterAction = new QueryConverterAction(fromBuilder.build());
      // apply calls the handle overload for the query's concrete repository kind. That overload
      // may replace the action's query with an extended copy, and the returned query is that final
      // one.
      fromRepositoryQuery.apply(queryConverterAction);
      return QueryConverterAction.extractObjectStoreQuery(queryConverterAction);
   }

   /**
    * Visitor that adds repository-specific filters to an already built query. It starts from the
    * query built in asObjectStoreQuery and replaces it via newBuilder() when a repository adds
    * properties. Only tasks and offline queries add anything.
    */
   public static class QueryConverterAction implements RepositoryQueryAction {
      /**
       * Reads the action's query once apply has run.
       */
      public static SyncEngineObjectStoreQuery extractObjectStoreQuery(final QueryConverterAction converted) {
         return converted.mObjectStoreQuery;
      }
      
      private SyncEngineObjectStoreQuery mObjectStoreQuery;
      public QueryConverterAction(final SyncEngineObjectStoreQuery builtObjectStoreQuery) {
         mObjectStoreQuery = builtObjectStoreQuery;
      }

      /**
       * Baskets add nothing. The same holds for every overload below whose body says so, which
       * leaves the query unchanged.
       */
      @Override
      public void handle(final BasketsRepositoryQuery basketsRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final PelvaNixRepositoryQuery pelvaNixRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final ChallengesRepositoryQuery challengesRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final CommentsRepositoryQuery commentsRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final ConditionsRepositoryQuery conditionsRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final FacilitiesRepositoryQuery facilitiesRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final GastronomiesRepositoryQuery gastronomiesRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final ImagesRepositoryQuery imagesRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final MyMapRepositoryQuery myMapRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final OfflineMapsRepositoryQuery offlineMapsRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final PlansRepositoryQuery plansRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final PoisRepositoryQuery poisRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final PurchasesRepositoryQuery purchasesRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final RoutesRepositoryQuery routesRepositoryQuery) {
         // No parameters to add
      }

      @Override
      public void handle(final SocialFollowersRepositoryQuery socialFollowersRepositoryQuery) {
         // No parameters to add
      }
      
      @Override
      public void handle(final SocialFollowingRepositoryQuery socialFollowingRepositoryQuery) {
         // No parameters to add
      }
      
      @Override
      public void handle(final SocialGroupsRepositoryQuery socialGroupsRepositoryQuery) {
         // No parameters to add
      }
      
      @Override
      public void handle(final StarredBasketsRepositoryQuery starredBasketsRepositoryQuery) {
         // No parameters to add
      }
      
      @Override
      public void handle(final TeamActivitiesRepositoryQuery teamActivitiesRepositoryQuery) {
         // No parameters to add
      }
      
      @Override
      public void handle(final TracksRepositoryQuery tracksRepositoryQuery) {
         // No parameters to add
      }
      
      @Override
      public void handle(final TasksRepositoryQuery tasksRepositoryQuery) {
         // Without a filter query there is no isOpen value to read, so the query stays as built.
         if (tasksRepositoryQuery.mFilterQuery == null) {
            return;
         }
         
         final GetQuery getQuery = tasksRepositoryQuery.mFilterQuery;
         // Only the exact, case-sensitive string "true" adds the filter. "false" or a missing
         // value leaves open and closed tasks alike.
         if (getQuery.getStringValue("isOpen") != null && getQuery.getStringValue("isOpen").equals("true")) {
            final Set<String> trueBooleanProperties = new HashSet<>();
            trueBooleanProperties.add("json.isOpen");
            // newBuilder() starts from the current query, so earlier filters are kept and only the
            // true-boolean property is added.
            mObjectStoreQuery = mObjectStoreQuery.newBuilder().trueBooleanProperties(trueBooleanProperties).build();
         }
      }
      
      @Override
      public void handle(final OfflineRepositoryQuery offlineRepositoryQuery) {
         // Required labels become a contained-in filter on json.labels. Existing contained-in
         // entries are copied first so they survive when the map is replaced.
         if (offlineRepositoryQuery.getRequiredLabels() != null && !offlineRepositoryQuery.getRequiredLabels().isEmpty()) {
            final Map<String, Pair<String, Set<String>>> containedInStringProperties = new HashMap<>();
            final Map<String, Pair<String, Set<String>>> alreadyContainedInStringProperties = mObjectStoreQuery.getContainedInStringProperties();
            if (alreadyContainedInStringProperties != null) {
               containedInStringProperties.putAll(alreadyContainedInStringProperties);  
            }
            final Set<String> labels = new HashSet<>();
            for (final Label label : offlineRepositoryQuery.getRequiredLabels()) {
               labels.add(label.mRawValue);
            }
            // Any earlier json.labels entry is overwritten by this one, and labels are matched by
            // their raw values.
            containedInStringProperties.put("json.labels", Pair.create(null, labels));
            mObjectStoreQuery = mObjectStoreQuery.newBuilder().containedInStringProperties(containedInStringProperties).build();
         }
         
         // Forbidden labels are handled the same way, as a not-contained-in filter. It is built on
         // the query that may already carry the required labels, so both filters end up in the
         // result.
         if (offlineRepositoryQuery.getForbiddenLabels() != null && !offlineRepositoryQuery.getForbiddenLabels().isEmpty()) {
            final Map<String, Pair<String, Set<String>>> notContainedInStringProperties = new HashMap<>();
            final Map<String, Pair<String, Set<String>>> alreadyNotContainedInStringProperties = mObjectStoreQuery.getNotContainedInStringProperties();
            if (alreadyNotContainedInStringProperties != null) {
               notContainedInStringProperties.putAll(alreadyNotContainedInStringProperties);  
            }
            final Set<String> labels = new HashSet<>();
            for (final Label label : offlineRepositoryQuery.getForbiddenLabels()) {
               labels.add(label.mRawValue);
            }
            notContainedInStringProperties.put("json.labels", Pair.create(null, labels));
            // Rebuilding from the current query keeps every filter added so far, including the
            // required-labels filter.
            mObjectStoreQuery = mObjectStoreQuery.newBuilder().notContainedInStringProperties(notContainedInStringProperties).build();
         }
      }
   }
}
