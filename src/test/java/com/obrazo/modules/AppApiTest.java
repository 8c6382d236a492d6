package com.obrazo.modules;

import android.app.Application;

import com.obrazo.TestSupport;
import com.obrazo.backend.Backend;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.request.ContactRequestModel;
import com.obrazo.networking.beans.request.RateRequestModel;
import com.obrazo.networking.beans.request.ReviewRequestModel;
import com.obrazo.networking.beans.response.Countries;
import com.obrazo.networking.beans.response.Operator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppApiTest {
    private Backend backend;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        ApiModule module = new ApiModule();
        api = module.provideApiService(module.createTrustManager());
    }

    @Test
    public void countriesComeWithTheDetectedOne() {
        Countries countries = api.getCountries().blockingFirst();
        assertEquals("ID", countries.detected);
        assertEquals("ID", countries.list.get(0).code);
        assertTrue(countries.list.get(0).mcc.contains("510"));
    }

    @Test
    public void aSentReviewAndRateShowInTheReviewsAndRanks() throws Exception {
        ReviewRequestModel review = new ReviewRequestModel();
        review.reviewTitle("Steady at night");
        review.reviewText("No drops on my commute.");
        review.reviewerName("Tester");
        review.uxRating(5);
        assertEquals("success", message(api.sendReview("3", review).blockingFirst().string()));

        Operator reviewed = operator(api.getReviews("ID").blockingFirst().operators, 3);
        assertEquals(2, reviewed.reviews.total);
        assertEquals("Steady at night", reviewed.reviews.data.get(0).title);
        assertEquals(1, reviewed.uxRatings._5);

        double before = rankOf(3).operatorRatingFloat;
        RateRequestModel rate = new RateRequestModel();
        rate.operatorId(3);
        rate.uxRating(5);
        rate.recommendRating(5);
        rate.priceRating(5);
        assertEquals("success", message(api.sendRate("3", rate).blockingFirst().string()));
        assertTrue(rankOf(3).operatorRatingFloat > before);
    }

    @Test
    public void aRateOutOfRangeIsRefusedWithTheServersMessage() {
        RateRequestModel rate = new RateRequestModel();
        rate.uxRating(6);
        try {
            api.sendRate("1", rate).blockingFirst();
            throw new AssertionError("refused rate accepted");
        } catch (retrofit2.HttpException e) {
            assertEquals(422, e.code());
        }
    }

    @Test
    public void aContactMessageIsAcceptedAndKept() throws Exception {
        ContactRequestModel contact = new ContactRequestModel();
        contact.name("Tester");
        contact.email("tester@example.com");
        contact.message("The map is empty.");
        assertTrue(api.sendContactUs(contact).execute().isSuccessful());
        assertTrue(backend.contactMessages().stream().anyMatch(m -> m.toString().contains("The map is empty.")));

        contact.message(" ");
        assertFalse(api.sendContactUs(contact).execute().isSuccessful());
    }

    private Operator rankOf(int id) {
        return operator(api.getRanks("ID", "en").blockingFirst().ranks.national, id);
    }

    private static Operator operator(java.util.List<Operator> operators, int id) {
        for (Operator operator : operators) {
            if (operator.id == id || operator.mobileOperatorId == id) return operator;
        }
        throw new AssertionError("no operator " + id);
    }

    private static String message(String body) throws Exception {
        return new JSONObject(body).getString("message");
    }
}
