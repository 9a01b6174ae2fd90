/*
 * Brings data left in the app's files directory by an older storage format into the current
 * repositories. Routing tour JSON files under "Oois" become new Tour items with their local
 * images, and three fixed "fav-" files become item additions to the matching baskets. Progress
 * lives in a private SharedPreferences file as two sets of handled file names: the finder methods
 * read a set, and the import methods extend it and write it back. deleteLegacyCache deletes every
 * Oois file whose suffix after the last dash does not start with "x", which includes such
 * "routingTour-" files, so the tour import has to run before it to pick them up.
 */
package com.zendelix.sdk.api.sync.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.ImagesRepository;
import com.zendelix.sdk.api.sync.ToursRepository;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.edit.EditGeoJsonConverter;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LegacyImporter {

    /**
     * Name of the private preferences file that holds only this importer's progress sets.
     */
    private static final String PREFERENCES_KEY = "legacy_importer_preferences";
    /**
     * Key of the set of basket file names already handled, such as "fav-done"; findBasketsToImport
     * checks these exact names.
     */
    private static final String KEY_IMPORTED_BASKETS = "imported_baskets";
    /**
     * Key of the set of "routingTour-" file names already handled; findRoutingToursToImport skips
     * any file whose name is in this set.
     */
    private static final String KEY_IMPORTED_ROUTING_TOURS = "imported_routing_tours";

    /**
     * Supplies the Android context used for the files directory and preferences, and the platform
     * data that provides the favored sports.
     */
    private final OAX mOA;
    private final SharedPreferences mSharedPreferences;

    public LegacyImporter(OAX oa) {
        mOA = oa;
        // The preferences are opened once here, and every method works on this one handle.
        mSharedPreferences = mOA.getContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Each unrecorded routing tour file is parsed, turned into a new Tour, given its images, and
     * created through the repository with a blocking sync. A file is recorded on success, when its
     * content is unusable, when the tour is invalid, when no create request is returned, and on
     * IOException. Only a null result from the tour sync leaves the file unrecorded, so a later
     * call tries it again.
     */
    public void importRoutingTours(ToursRepository toursRepository, ImagesRepository imagesRepository) {
        List<File> files = findRoutingToursToImport();
        if (files.isEmpty()) {
            return;
        }

        // A copy of the stored set is updated and written back after every processed file,
        // so a crash part way through only repeats the files that were not yet recorded.
        Set<String> importedFiles = new HashSet<>(mSharedPreferences.getStringSet(KEY_IMPORTED_ROUTING_TOURS, new HashSet<>()));

        // Loaded once with a blocking call and shared by all files; it is cast to a list of
        // CategoryTree only when searched.
        List sportsList = (List) mOA.platformData().loadFavoredSports().sync();

        // One-based position of the file in the list, counted even for skipped files, so a third
        // file without a title is named "Tour 3".
        int counter = 0;

        for (File file : files) {
            ++counter;
            try {
                // Read GEO JSON and other properties
                JsonNode jsonNode;
                try (FileInputStream fis = new FileInputStream(file)) {
                    jsonNode = ObjectMappers.getSharedMapper().readTree(fis);
                }

                String title = jsonNode.path("title").asText(String.format(Locale.ENGLISH, "Tour %d", counter));

                // Missing coordinates become NaN rather than 0, so an absent point is not read as
                // a real location at 0,0.
                double lat = jsonNode.path("latitude").asDouble(Double.NaN);
                double lon = jsonNode.path("longitude").asDouble(Double.NaN);
                double alt = jsonNode.path("altitude").asDouble(Double.NaN);

                ApiLocation apiLocation = ApiLocation.builder()
                        .latitude(lat)
                        .longitude(lon)
                        .altitude(alt)
                        .build();

                // The path is stored as a JSON document inside a string field, so it is parsed a
                // second time below; a malformed string throws IOException and the catch records
                // the file.
                final String geoJsonString = jsonNode.path("geoJson").asText(null);
                if (geoJsonString == null) {
                    // If we can't do anything with this file, we store it as imported
                    // even if no tour has been imported
                    importedFiles.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
                    continue;
                }

                JsonNode geoJsonObject = ObjectMappers.getSharedMapper().readTree(geoJsonString);
                // asPath needs an ObjectNode, so arrays and scalars are skipped here and recorded
                // so they are not retried.
                if (!geoJsonObject.isObject()) {
                    importedFiles.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
                    continue;
                }

                // A null path means no usable geometry, and the tour needs one because its bbox is
                // taken from it.
                TourPath tourPath = EditGeoJsonConverter.asPath((ObjectNode) geoJsonObject);
                if (tourPath == null) {
                    importedFiles.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
                    continue;
                }

                // Check if we find the tour's category on the user's favored sports list
                String activityId = jsonNode.path("activityId").asText(null);
                // The favored sports tree is searched depth-first for the activity id; a match
                // reuses that category as it is.
                Category category = findCategory(activityId, (List<CategoryTree>) sportsList);

                // When activityId is missing, the tour keeps a null category; otherwise a tour
                // category is built whose title is the icon name, then the geoJson
                // "datatype_name", then "".
                if (category == null && activityId != null) {
                    // Otherwise create the category on the fly
                    String iconName = jsonNode.path("iconName").asText(null);
                    if (iconName == null) {
                        iconName = geoJsonObject.path("datatype_name").asText("");
                    }

                    category = Category.builder()
                            .ooiType(OoiType.TOUR)
                            .id(activityId)
                            .title(iconName)
                            .build();
                }

                String shortDescription = jsonNode.path("shortText").asText(null);
                String longDescription = jsonNode.path("longText").asText(null);
                String startingPoint = jsonNode.path("startingPointDescr").asText(null);
                String parking = jsonNode.path("parking").asText(null);
                String publicTransit = jsonNode.path("publicTransit").asText(null);

                Texts texts = Texts.builder()
                        .shortText(shortDescription)
                        .longText(longDescription)
                        .startingPoint(startingPoint)
                        .parking(parking)
                        .publicTransit(publicTransit)
                        .build();

                // Only entries with both "text" and "name" become tags; the icon URL may stay
                // null.
                List<Tag> tags = new ArrayList<>();
                JsonNode props = jsonNode.path("properties");
                if (props.isArray()) {
                    for (JsonNode propertyNode : props) {
                        String text = propertyNode.path("text").asText(null);
                        String name = propertyNode.path("name").asText(null);
                        String iconURL = propertyNode.path("iconURL").asText(null);

                        if (text != null && name != null) {
                            tags.add(Tag.builder()
                                    .title(text)
                                    .name(name)
                                    .iconUrl(iconURL)
                                    .build());
                        }
                    }
                }

                // Missing numbers default to 0, and the length is rounded to whole units, so
                // 1234.6 becomes 1235.
                int duration = jsonNode.path("time").asInt(0);
                int ascent = jsonNode.path("ascent").asInt(0);
                int descent = jsonNode.path("descent").asInt(0);
                int minAltitude = jsonNode.path("minAltitude").asInt(0);
                int maxAltitude = jsonNode.path("maxAltitude").asInt(0);
                double distance = jsonNode.path("length").asDouble(0);

                Metrics metrics = Metrics.builder()
                        .length((int) Math.round(distance))
                        .elevation(Elevation.builder()
                                .ascent(ascent)
                                .descent(descent)
                                .minAltitude(minAltitude)
                                .maxAltitude(maxAltitude)
                                .build())
                        .duration(Duration.builder()
                                .minimal(duration)
                                .build())
                        .build();

                // The legacy "condition" rating is stored as stamina in the new rating info.
                int condition = jsonNode.path("condition").asInt(0);
                int difficulty = jsonNode.path("difficulty").asInt(0);
                int experience = jsonNode.path("qualityOfExperience").asInt(0);
                int landscape = jsonNode.path("landscape").asInt(0);
                int technique = jsonNode.path("technique").asInt(0);

                RatingInfo ratingInfo = RatingInfo.builder()
                        .stamina(condition)
                        .difficulty(difficulty)
                        .experience(experience)
                        .landscape(landscape)
                        .technique(technique)
                        .build();

                // The season stays null when the file has no season object; inside one, a month is
                // YES only for a true value, and missing or false months are NO.
                Season season = null;
                JsonNode seasonJson = jsonNode.path("season");
                if (seasonJson.isObject()) {
                    Season.Builder seasonBuilder = Season.builder()
                            .january(seasonJson.path("jan").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .february(seasonJson.path("feb").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .march(seasonJson.path("mar").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .april(seasonJson.path("apr").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .may(seasonJson.path("may").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .june(seasonJson.path("jun").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .july(seasonJson.path("jul").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .august(seasonJson.path("aug").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .september(seasonJson.path("sep").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .october(seasonJson.path("oct").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .november(seasonJson.path("nov").asBoolean(false) ? Season.State.YES : Season.State.NO)
                            .december(seasonJson.path("dec").asBoolean(false) ? Season.State.YES : Season.State.NO);

                    season = seasonBuilder.build();
                }

                // Now create and sync the tour itself

                Ooi.OoiBaseBuilder<Tour.Builder, Tour> builder = toursRepository.newItem(null).newBuilder()
                        .title(title)
                        .point(apiLocation)
                        .path(tourPath)
                        .bbox(tourPath.getBbox())
                        .category(category)
                        .texts(texts)
                        .properties(tags)
                        .metrics(metrics)
                        .ratingInfo(ratingInfo)
                        .season(season);

                // Every imported tour starts in the NEW workflow state.
                Tour tour = builder.meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build())
                        .build();
                // The validity check comes before extractImages, so no images are created for a
                // tour that will not be saved.
                if (!tour.isValid()) {
                    importedFiles.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
                    continue;
                }

                // Attach the images and sync the tour

                BaseRequest<Tour> tourCreateRequest = toursRepository.create(extractImages(jsonNode, tour, toursRepository, imagesRepository));
                if (tourCreateRequest == null) {
                    importedFiles.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
                    continue;
                }

                // The sync blocks until the server or store answers; on a null result the file
                // stays unrecorded, and a later call repeats the whole file, including its image
                // creation.
                Tour createdTour = tourCreateRequest.sync();
                if (createdTour != null) {
                    // Looks like it was imported
                    importedFiles.add(file.getName());
                    mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Remember this file, so that we don't try again
                importedFiles.add(file.getName());
                mSharedPreferences.edit().putStringSet(KEY_IMPORTED_ROUTING_TOURS, importedFiles).apply();
            }
        }
    }

    /**
     * Returns the first category with a matching id in depth-first pre-order: a tree's own id is
     * checked before its children, and all of its descendants are checked before the next sibling.
     * Returns null for a null id, a null or empty list, or no match.
     */
    private static Category findCategory(String id, List<CategoryTree> categories) {
        if (id == null || categories == null || categories.isEmpty()) {
            return null;
        }

        for (CategoryTree category : categories) {
            if (category.getId().equals(id)) {
                return category;
            }

            if (category.getCategories() == null || category.getCategories().isEmpty()) {
                continue;
            }

            Category foundCategory = findCategory(id, category.getCategories());
            if (foundCategory != null) {
                return foundCategory;
            }
        }

        return null;
    }

    /**
     * Builds one gallery Image for each entry of "images.image" that names an existing local file,
     * and marks one of them primary. It creates each image with a blocking sync and returns a copy
     * of the tour holding the created images and primary image. When no image is usable, the tour
     * passed in is returned unchanged.
     */
    private static Tour extractImages(JsonNode jsonNode, Tour tour, ToursRepository toursRepository, ImagesRepository imagesRepository) {
        final String primaryImageId = jsonNode.path("imageid").asText(null);
        List<Image> imagesToSync = new ArrayList<>();

        JsonNode images = jsonNode.path("images");
        if (images.isObject()) {
            JsonNode imagesArray = images.path("image");
            if (imagesArray.isArray()) {
                for (JsonNode image : imagesArray) {
                    String title = image.path("title").asText("");
                    String imageId = image.path("id").asText(null);

                    String authorName = image.path("meta").path("author").asText(null);

                    String sourceName = image.path("meta").path("source").path("name").asText(null);

                    String licenseId = image.path("license").path("id").asText(null);
                    String licenseShort = image.path("license").path("short").asText(null);

                    // The image id is treated as a URI of a local file, so entries without an id
                    // cannot be loaded.
                    if (imageId == null) {
                        // We have to have the "path" to the image
                        continue;
                    }

                    Uri fileUri = Uri.parse(imageId);
                    // Only entries whose URI path points to an existing file are kept.
                    if (fileUri == null || !new File(fileUri.getPath()).exists()) {
                        // The image has to exist
                        continue;
                    }

                    Author author = Author.builder()
                            .name(authorName)
                            .build();

                    Source source = Source.builder()
                            .name(sourceName)
                            .build();

                    License license = License.builder()
                            .id(licenseId)
                            .shortTitle(licenseShort)
                            .build();

                    Bundle params = new Bundle();
                    // The file URI reaches the repository's newItem through this bundle entry.
                    params.putString("image_uri", fileUri.toString());

                    Image.Builder builder = imagesRepository.newItem(params).newBuilder()
                            .title(title)
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .meta(Meta.builder()
                                    .author(author.isValid() ? author : null)
                                    .source(source.isValid() ? source : null)
                                    .license(license.isValid() ? license : null)
                                    .build());

                    // An image is primary when its id equals the tour's "imageid"; entries sharing
                    // that id are all marked primary.
                    if (imageId.equals(primaryImageId)) {
                        builder.addRelation(ImageSnippet.Relation.IS_PRIMARY);
                    }

                    imagesToSync.add(builder.build());
                }

                if (!imagesToSync.isEmpty()) {
                    boolean foundPrimaryImage = false;
                    for (Image image : imagesToSync) {
                        if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                            foundPrimaryImage = true;
                            break;
                        }
                    }

                    // With three usable images and none matching "imageid", the image at index 0
                    // is rebuilt with the primary relation; the list is non-empty here, so index 0
                    // exists.
                    if (!foundPrimaryImage) {
                        // If there's no primary image, use the first image
                        imagesToSync.set(0, imagesToSync.get(0)
                                .newBuilder()
                                .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                                .build());
                    }

                    // Create the images and gather the created images
                    List<Image> createdImages = new ArrayList<>();
                    // Images whose request or sync returns null are dropped, so the tour gets only
                    // the images that were created.
                    for (Image image : imagesToSync) {
                        BaseRequest<Image> imageCreateRequest = imagesRepository.create(image);
                        if (imageCreateRequest == null) {
                            continue;
                        }

                        Image createdImage = imageCreateRequest.sync();
                        if (createdImage == null) {
                            continue;
                        }

                        createdImages.add(createdImage);

                        // When several created images carry the primary relation, each one
                        // replaces the previous one and the last one created stays primary. If the
                        // primary image fails to be created, the tour gets no primary image.
                        if (createdImage.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                            // Attach the primary image to the tour
                            tour = tour.newBuilder()
                                    .primaryImage(createdImage)
                                    .build();
                        }
                    }

                    // The images keep the order of the JSON array, minus the ones that failed.
                    if (!createdImages.isEmpty()) {
                        // Attach the created images to the tour
                        tour = tour.newBuilder()
                                .images(createdImages)
                                .build();
                    }
                }
            }
        }

        return tour;
    }

    /**
     * Each basket file is read as a JSON array. Its "id" strings are added to the local basket
     * with one ADD update, synced before the file is recorded. A file with an array but no ids is
     * still recorded. Content that is null or not an array, and any IOException, leave the file
     * unrecorded, so it is read again on the next call.
     */
    public void importBaskets(BasketsRepository basketsRepository) {
        Map<BasketsRepository.BasketId, File> files = findBasketsToImport();
        if (files.isEmpty()) {
            return;
        }

        Set<String> importedFiles = new HashSet<>(mSharedPreferences.getStringSet(KEY_IMPORTED_BASKETS, new HashSet<>()));

        for (Map.Entry<BasketsRepository.BasketId, File> entry : files.entrySet()) {
            try {
                JsonNode jsonNode;
                try (FileInputStream fis = new FileInputStream(entry.getValue())) {
                    jsonNode = ObjectMappers.getSharedMapper().readTree(fis);
                }

                // Leaving through this branch skips the recording below, so the same file comes up
                // again on every call.
                if (jsonNode == null || !jsonNode.isArray()) {
                    continue;
                }

                List<String> idsToImport = new ArrayList<>();
                // Entries without an "id" are ignored instead of failing the whole file.
                for (JsonNode objectNode : jsonNode) {
                    String idToImport = objectNode.path("id").asText(null);
                    if (idToImport != null) {
                        idsToImport.add(idToImport);
                    }
                }

                if (!idsToImport.isEmpty()) {
                    // All ids go in one update, and the blocking sync finishes before the file is
                    // recorded.
                    basketsRepository.updateItems(entry.getKey().getLocalId(), BasketsRepository.Utils.BasketOp.ADD, idsToImport.toArray(new String[idsToImport.size()])).sync();
                }

                // The plain file name is the key findBasketsToImport checks, such as
                // "fav-planned".
                importedFiles.add(entry.getValue().getName());
                mSharedPreferences.edit().putStringSet(KEY_IMPORTED_BASKETS, importedFiles).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps at most three fixed file names in the files directory to their baskets: "fav-default"
     * to DEFAULT, "fav-planned" to PLANNED and "fav-done" to DONE. A file is included only if it
     * exists and is not yet recorded. The map is a HashMap, so importBaskets visits the baskets in
     * no fixed order.
     */
    private Map<BasketsRepository.BasketId, File> findBasketsToImport() {
        Set<String> importedFiles = mSharedPreferences.getStringSet(KEY_IMPORTED_BASKETS, new HashSet<>());

        Map<BasketsRepository.BasketId, File> basketFiles = new HashMap<>();

        if (!importedFiles.contains("fav-default")) {
            File file = new File(mOA.getContext().getFilesDir(), "fav-default");
            if (file.exists()) {
                basketFiles.put(BasketsRepository.BasketId.DEFAULT, file);
            }
        }

        if (!importedFiles.contains("fav-planned")) {
            File file = new File(mOA.getContext().getFilesDir(), "fav-planned");
            if (file.exists()) {
                basketFiles.put(BasketsRepository.BasketId.PLANNED, file);
            }
        }

        if (!importedFiles.contains("fav-done")) {
            File file = new File(mOA.getContext().getFilesDir(), "fav-done");
            if (file.exists()) {
                basketFiles.put(BasketsRepository.BasketId.DONE, file);
            }
        }

        return basketFiles;
    }

    /**
     * Returns the files in "Oois" whose names start with "routingTour-" and are not yet recorded.
     * The list is empty when the directory is missing or cannot be listed.
     */
    private List<File> findRoutingToursToImport() {
        Set<String> importedFiles = mSharedPreferences.getStringSet(KEY_IMPORTED_ROUTING_TOURS, new HashSet<>());

        List<File> result = new ArrayList<>();

        File oisDir = new File(mOA.getContext().getFilesDir(), "Oois");
        if (!oisDir.exists() || !oisDir.isDirectory()) {
            return result;
        }

        File[] files = oisDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname != null && pathname.getName().startsWith("routingTour-");
            }
        });
        // listFiles returns null when the directory cannot be read, which is treated like an empty
        // directory.
        if (files == null || files.length <= 0) {
            return result;
        }

        for (File file : files) {
            if (!file.exists()) {
                continue;
            }

            if (!importedFiles.contains(file.getName())) {
                result.add(file);
            }
        }

        return result;
    }

    /**
     * Deletes in two passes. The first deletes entries directly in the files directory whose names
     * start with one of the listed cache prefixes. The second deletes plain files in "Oois" by
     * their suffix after the last dash. The result of each delete is not checked, so entries that
     * cannot be removed stay without notice.
     */
    public void deleteLegacyCache() {
        File[] files = mOA.getContext().getFilesDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname != null && (pathname.getName().startsWith("oids-")
                        || pathname.getName().startsWith("tourtree-full")
                        || pathname.getName().startsWith("toptiptree-full")
                        || pathname.getName().startsWith("poitree-full")
                        || pathname.getName().startsWith("hutstree-full")
                        || pathname.getName().startsWith("eventstree-full")
                        || pathname.getName().startsWith("skiresortstree-full")
                        || pathname.getName().startsWith("activitiestree-")
                        || pathname.getName().startsWith("routingtree-")
                        || pathname.getName().startsWith("community-")
                        || pathname.getName().startsWith("geogames-")
                        || pathname.getName().startsWith("dynamicmenus-")
                        || pathname.getName().startsWith("imageLicenses-")
                        || pathname.getName().startsWith("lastmodified-")
                        || pathname.getName().startsWith("updateset-")
                        || pathname.getName().startsWith("offerstree-full"));
            }
        });

        if (files != null && files.length > 0) {
            for (File file : files) {
                // The filter also matches directories; File.delete removes a directory only when
                // it is empty.
                file.delete();
            }
        }

        // When "Oois" does not exist, listFiles returns null and this pass deletes nothing.
        File oisDir = new File(mOA.getContext().getFilesDir(), "Oois");
        List<File> toBeDeleted = new ArrayList<>();

        File[] oisFiles = oisDir.listFiles();
        if (oisFiles != null && oisFiles.length > 0) {
            for (File file : oisFiles) {
                if (file == null || !file.isFile()) {
                    continue;
                }

                String name = file.getName();
                // For "routingTour-123" the suffix "123" marks the file for deletion, while
                // "foo-x12", a name ending in a dash, and a name with no dash are kept.
                int separator = name.lastIndexOf("-");
                if (separator != -1 && separator < name.length()) {
                    String idPart = name.substring(separator + 1);
                    if (!idPart.isEmpty() && !idPart.startsWith("x")) {
                        // Delete files whose suffix after the last dash doesn't start with "x"
                        toBeDeleted.add(file);
                    }
                }
            }
        }

        // Deletion waits until the directory listing has been fully examined.
        for (File file : toBeDeleted) {
            file.delete();
        }
    }

}
