/*
 * Package-private class with no fields, so Gson keeps no values from the JSON object it maps.
 */
package com.obrazo.networking.beans.response;

class RecommendRatings {
}
