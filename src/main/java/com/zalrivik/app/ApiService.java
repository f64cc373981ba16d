/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method maps to one relative path
 * ending in .php, and the path is resolved against the client's base URL. @Body objects are
 * serialized by the configured converter, @Query arguments are appended to the URL, and replies
 * are parsed into the declared model type. Calling a method sends nothing: it returns a Call that
 * the caller must execute or enqueue. A Call runs only once, so repeating a request needs clone()
 * or a new call. The endpoints cover user sync and location, SOS, friends and chat, tags and
 * vehicles, companies with their employees and alerts, and admin actions.
 */
package com.zalrivik.app;

import com.zalrivik.app.models.AddCustomRoleBody;
import com.zalrivik.app.models.AddCustomRoleResponse;
import com.zalrivik.app.models.AddEmployeeBody;
import com.zalrivik.app.models.AddFriendTagBody;
import com.zalrivik.app.models.AddTagRequest;
import com.zalrivik.app.models.AddVehicleRequest;
import com.zalrivik.app.models.AdminCompaniesResponse;
import com.zalrivik.app.models.AdminPaymentsResponse;
import com.zalrivik.app.models.AdminRespondCompanyBody;
import com.zalrivik.app.models.AdminRespondPaymentBody;
import com.zalrivik.app.models.AdminStatsResponse;
import com.zalrivik.app.models.AdminUpdateUserBody;
import com.zalrivik.app.models.AdminUsersResponse;
import com.zalrivik.app.models.AllowTrackingBody;
import com.zalrivik.app.models.AntiTheftBody;
import com.zalrivik.app.models.AntiTheftResponse;
import com.zalrivik.app.models.AppConfigResponse;
import com.zalrivik.app.models.ChatInfoResponse;
import com.zalrivik.app.models.ChatListResponse;
import com.zalrivik.app.models.CheckBlockResponse;
import com.zalrivik.app.models.CompanyAlertRequest;
import com.zalrivik.app.models.CompanyAlertsResponse;
import com.zalrivik.app.models.CompanyDetailsResponse;
import com.zalrivik.app.models.CompanyEmployeesResponse;
import com.zalrivik.app.models.CompanyIdBody;
import com.zalrivik.app.models.CompanyStatusResponse;
import com.zalrivik.app.models.CompanyUpgradeRequest;
import com.zalrivik.app.models.CreateCompanyRequest;
import com.zalrivik.app.models.CreateCompanyResponse;
import com.zalrivik.app.models.CustomRolesResponse;
import com.zalrivik.app.models.DeleteCompanyPictureBody;
import com.zalrivik.app.models.EditMessageRequest;
import com.zalrivik.app.models.EmployeeIdBody;
import com.zalrivik.app.models.FriendRequestsResponse;
import com.zalrivik.app.models.FriendUidBody;
import com.zalrivik.app.models.FriendsResponse;
import com.zalrivik.app.models.JoinCompanyRequest;
import com.zalrivik.app.models.JoinCompanyResponse;
import com.zalrivik.app.models.LocationHistoryResponse;
import com.zalrivik.app.models.MessageIdBody;
import com.zalrivik.app.models.MessagesResponse;
import com.zalrivik.app.models.MyCompaniesResponse;
import com.zalrivik.app.models.MyPanicStatusResponse;
import com.zalrivik.app.models.NearbySosResponse;
import com.zalrivik.app.models.NearbyUsersResponse;
import com.zalrivik.app.models.NotificationIdBody;
import com.zalrivik.app.models.NotificationsResponse;
import com.zalrivik.app.models.NotifyNearbyBody;
import com.zalrivik.app.models.NotifyNearbyResponse;
import com.zalrivik.app.models.PendingRequestsResponse;
import com.zalrivik.app.models.PersonalUpgradeRequest;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.PublicCompaniesResponse;
import com.zalrivik.app.models.ReactMessageRequest;
import com.zalrivik.app.models.RecentAlertsResponse;
import com.zalrivik.app.models.ReferralStatsResponse;
import com.zalrivik.app.models.RemoveFriendTagBody;
import com.zalrivik.app.models.RequestIdBody;
import com.zalrivik.app.models.ResolveAlertBody;
import com.zalrivik.app.models.ResolveSosRequest;
import com.zalrivik.app.models.RespondJoinRequestBody;
import com.zalrivik.app.models.RespondRequestBody;
import com.zalrivik.app.models.SearchUsersResponse;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.SendMessageRequest;
import com.zalrivik.app.models.SendMessageResponse;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.SyncUserRequest;
import com.zalrivik.app.models.SyncUserResponse;
import com.zalrivik.app.models.TagDetailResponse;
import com.zalrivik.app.models.TagIdBody;
import com.zalrivik.app.models.TagsResponse;
import com.zalrivik.app.models.TriggerSosRequest;
import com.zalrivik.app.models.TriggerSosResponse;
import com.zalrivik.app.models.UnreadCountsResponse;
import com.zalrivik.app.models.UpdateCompanyInfoBody;
import com.zalrivik.app.models.UpdateFriendTypeBody;
import com.zalrivik.app.models.UpdateLocationRequest;
import com.zalrivik.app.models.UpdateProfileRequest;
import com.zalrivik.app.models.UpdateRoleBody;
import com.zalrivik.app.models.UploadResponse;
import com.zalrivik.app.models.UserStatusResponse;
import com.zalrivik.app.models.VehiclesResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    @POST("sync_user.php")
    Call<SyncUserResponse> syncUser(@Body SyncUserRequest request);

    /**
     * Write calls here return either SimpleResponse or SimpleMessageResponse. These are distinct
     * types, so check which one a method declares before reading its fields.
     */
    @POST("update_location.php")
    Call<SimpleResponse> updateLocation(@Body UpdateLocationRequest request);

    @POST("resolve_sos.php")
    Call<SimpleResponse> resolveSos(@Body ResolveSosRequest request);

    @POST("trigger_sos.php")
    Call<TriggerSosResponse> triggerSos(@Body TriggerSosRequest request);

    /**
     * Retrofit renders each double with String.valueOf. For example, lat 10.5, lng 20.25 and
     * radiusKm 5.0 become ?lat=10.5&lng=20.25&radius_km=5.0.
     */
    @GET("get_nearby_sos.php")
    Call<NearbySosResponse> getNearbySos(
            @Query("lat") double lat,
            @Query("lng") double lng,
            @Query("radius_km") double radiusKm);

    @POST("send_friend_request.php")
    Call<SimpleMessageResponse> sendFriendRequest(@Body SendFriendRequestBody body);

    /**
     * Takes no argument, so nothing in the method parameters names whose requests are returned.
     * The same holds for the other no-argument reads below.
     */
    @GET("get_friend_requests.php")
    Call<FriendRequestsResponse> getFriendRequests();

    /**
     * Retrofit URL-encodes the text, and a null query drops the q parameter entirely rather than
     * sending an empty one.
     */
    @GET("search_users.php")
    Call<SearchUsersResponse> searchUsers(@Query("q") String query);

    @POST("cancel_friend_request.php")
    Call<SimpleResponse> cancelFriendRequest(@Body RequestIdBody body);

    @POST("respond_friend_request.php")
    Call<SimpleMessageResponse> respondFriendRequest(@Body RespondRequestBody body);

    @GET("get_unread_counts.php")
    Call<UnreadCountsResponse> getUnreadCounts();

    @GET("get_chat_list.php")
    Call<ChatListResponse> getChatList();

    @GET("get_or_create_chat.php")
    Call<ChatInfoResponse> getOrCreateChat(@Query("friend_uid") String friendUid);

    @POST("send_message.php")
    Call<SendMessageResponse> sendMessage(@Body SendMessageRequest body);

    /**
     * Sends the same three query parameters as getNearbySos, so the same lat, lng and radius
     * values can feed both calls.
     */
    @GET("get_nearby_active_users.php")
    Call<NearbyUsersResponse> getNearbyActiveUsers(
            @Query("lat") double lat,
            @Query("lng") double lng,
            @Query("radius_km") double radiusKm);

    @GET("get_recent_alerts.php")
    Call<RecentAlertsResponse> getRecentAlerts();

    @GET("get_friends.php")
    Call<FriendsResponse> getFriends();

    @GET("get_tags.php")
    Call<TagsResponse> getTags();

    @POST("add_tag.php")
    Call<SimpleResponse> addTag(@Body AddTagRequest body);

    @POST("remove_tag.php")
    Call<SimpleResponse> removeTag(@Body TagIdBody body);

    @GET("get_vehicles.php")
    Call<VehiclesResponse> getVehicles();

    @POST("add_vehicle.php")
    Call<SimpleResponse> addVehicle(@Body AddVehicleRequest body);

    /**
     * blockUser, removeFriend, deleteConversation and unblockUser all take FriendUidBody, so one
     * body built for a target user can be reused across these endpoints.
     */
    @POST("block_user.php")
    Call<SimpleResponse> blockUser(@Body FriendUidBody body);

    @GET("check_block.php")
    Call<CheckBlockResponse> checkBlock(@Query("target_uid") String targetUid);

    @POST("remove_friend.php")
    Call<SimpleResponse> removeFriend(@Body FriendUidBody body);

    @POST("delete_conversation.php")
    Call<SimpleResponse> deleteConversation(@Body FriendUidBody body);

    @POST("unblock_user.php")
    Call<SimpleResponse> unblockUser(@Body FriendUidBody body);

    @POST("update_anti_theft.php")
    Call<SimpleResponse> updateAntiTheft(@Body AntiTheftBody body);

    @GET("get_anti_theft.php")
    Call<AntiTheftResponse> getAntiTheft();

    @GET("check_user_status.php")
    Call<UserStatusResponse> checkUserStatus(@Query("target_uid") String targetUid);

    @GET("get_profile.php")
    Call<ProfileResponse> getProfile(@Query("uid") String uid);

    @POST("update_profile.php")
    Call<SimpleResponse> updateProfile(@Body UpdateProfileRequest body);

    /**
     * FcmTokenRequest has no import, so it resolves from the com.zalrivik.app package rather than
     * from the models package used by every other body here.
     */
    @POST("update_fcm_token.php")
    Call<SimpleResponse> updateFcmToken(@Body FcmTokenRequest body);

    @POST("update_allow_tracking.php")
    Call<SimpleResponse> updateAllowTracking(@Body AllowTrackingBody body);

    @GET("get_app_config.php")
    Call<AppConfigResponse> getAppConfig();

    @GET("admin_get_stats.php")
    Call<AdminStatsResponse> getAdminStats();

    /**
     * If status is null, Retrofit omits the parameter and requests the URL with no status filter.
     */
    @GET("admin_get_companies.php")
    Call<AdminCompaniesResponse> getAdminCompanies(@Query("status") String status);

    @GET("get_public_companies.php")
    Call<PublicCompaniesResponse> getPublicCompanies();

    @POST("refresh_tag_location.php")
    Call<SimpleMessageResponse> refreshTagLocation(@Body TagIdBody body);

    @GET("get_my_panic_status.php")
    Call<MyPanicStatusResponse> getMyPanicStatus();

    @GET("get_notifications.php")
    Call<NotificationsResponse> getNotifications();

    @POST("mark_notification_read.php")
    Call<SimpleResponse> markNotificationRead(@Body NotificationIdBody body);

    @POST("mark_all_read.php")
    Call<SimpleResponse> markAllRead();

    /**
     * The annotation carries no name, so the MultipartBody.Part must supply its own form-data name
     * and filename. Retrofit rejects a name on the annotation for this parameter type.
     */
    @Multipart
    @POST("upload_profile_picture.php")
    Call<UploadResponse> uploadProfilePicture(@Part MultipartBody.Part image);

    @POST("delete_account.php")
    Call<SimpleResponse> deleteAccount();

    @GET("get_referral_stats.php")
    Call<ReferralStatsResponse> getReferralStats();

    @POST("update_friend_type.php")
    Call<SimpleResponse> updateFriendType(@Body UpdateFriendTypeBody body);
    /**
     * Takes no company id, unlike getCompanyDetails, so the result is not tied to a company chosen
     * by the caller.
     */
    @GET("get_company_status.php")
    Call<CompanyStatusResponse> getCompanyStatus();

    @POST("create_company.php")
    Call<CreateCompanyResponse> createCompany(@Body CreateCompanyRequest body);

    @POST("join_company.php")
    Call<JoinCompanyResponse> joinCompany(@Body JoinCompanyRequest body);

    @GET("get_my_companies.php")
    Call<MyCompaniesResponse> getMyCompanies();

    @GET("get_company_details.php")
    Call<CompanyDetailsResponse> getCompanyDetails(@Query("company_id") String companyId);

    @GET("get_custom_roles.php")
    Call<CustomRolesResponse> getCustomRoles();

    @POST("admin_add_custom_role.php")
    Call<AddCustomRoleResponse> addCustomRole(@Body AddCustomRoleBody body);

    @POST("add_friend_tag.php")
    Call<SimpleResponse> addFriendTag(@Body AddFriendTagBody body);

    @GET("get_company_employees.php")
    Call<CompanyEmployeesResponse> getCompanyEmployees(@Query("company_id") String companyId);

    /**
     * These are company join requests, scoped by company_id and answered through
     * respondJoinRequest. They are separate from the friend requests returned by
     * getFriendRequests.
     */
    @GET("get_pending_requests.php")
    Call<PendingRequestsResponse> getPendingJoinRequests(@Query("company_id") String companyId);

    @POST("respond_join_request.php")
    Call<SimpleMessageResponse> respondJoinRequest(@Body RespondJoinRequestBody body);

    @POST("update_employee_role.php")
    Call<SimpleResponse> updateEmployeeRole(@Body UpdateRoleBody body);

    @POST("remove_employee.php")
    Call<SimpleResponse> removeEmployee(@Body EmployeeIdBody body);

    @POST("add_employee_directly.php")
    Call<SimpleResponse> addEmployeeDirectly(@Body AddEmployeeBody body);

    @POST("notify_nearby_users.php")
    Call<NotifyNearbyResponse> notifyNearbyUsers(@Body NotifyNearbyBody body);

    /**
     * Returns the same SearchUsersResponse type as searchUsers, so one parser handles both
     * results. The company_id value narrows the search.
     */
    @GET("search_users_for_company.php")
    Call<SearchUsersResponse> searchUsersForCompany(
            @Query("q")          String q,
            @Query("company_id") String companyId);

    @POST("update_company_info.php")
    Call<SimpleResponse> updateCompanyInfo(@Body UpdateCompanyInfoBody body);

    /**
     * Sends three parts. The file part names itself, while company_id and picture_type must be
     * wrapped as RequestBody values and take their part names from the annotations.
     */
    @Multipart
    @POST("upload_company_picture.php")
    Call<UploadResponse> uploadCompanyPicture(
            @Part          MultipartBody.Part picture,
            @Part("company_id")    RequestBody company_id,
            @Part("picture_type")  RequestBody picture_type);

    @POST("delete_company_picture.php")
    Call<SimpleResponse> deleteCompanyPicture(@Body DeleteCompanyPictureBody body);

    /**
     * Sends no company id, so the method gives the caller no way to pick which company to leave.
     */
    @POST("leave_company.php")
    Call<SimpleResponse> leaveCompany();

    @POST("admin_delete_company.php")
    Call<SimpleResponse> adminDeleteCompany(@Body CompanyIdBody body);

    @POST("trigger_company_alert.php")
    Call<SimpleResponse> triggerCompanyAlert(@Body CompanyAlertRequest body);

    @GET("get_company_alerts.php")
    Call<CompanyAlertsResponse> getCompanyAlerts(
            @Query("company_id") String companyId);

    /**
     * Posts to the same path as resolveCompanyAlert but with a ResolveAlertBody. Pick this method
     * when you hold an alert id, and the other when you hold a user uid.
     */
    @POST("resolve_company_alert.php")
    Call<SimpleResponse> resolveAlertById(@Body ResolveAlertBody body);

    @POST("resolve_company_alert.php")
    Call<SimpleResponse> resolveCompanyAlert(@Body FriendUidBody body);

    /**
     * since_hours is an int, so a value of 24 is sent as since_hours=24 alongside the target uid.
     */
    @GET("get_location_history.php")
    Call<LocationHistoryResponse> getLocationHistory(
            @Query("uid")       String uid,
            @Query("since_hours") int    sinceHours);

    /**
     * after is a long, so values past the int range are sent intact as decimal text.
     */
    @GET("get_messages.php")
    Call<MessagesResponse> getMessages(@Query("friend_uid") String friendUid, @Query("after") long after);

    @POST("edit_message.php")
    Call<SimpleMessageResponse> editMessage(@Body EditMessageRequest body);

    @POST("delete_message.php")
    Call<SimpleMessageResponse> deleteMessage(@Body MessageIdBody body);

    @POST("react_message.php")
    Call<SimpleMessageResponse> reactMessage(@Body ReactMessageRequest body);

    @POST("remove_friend_tag.php")
    Call<SimpleResponse> removeFriendTag(@Body RemoveFriendTagBody body);

    @POST("request_company_upgrade.php")
    Call<SimpleMessageResponse> requestCompanyUpgrade(@Body CompanyUpgradeRequest body);

    @POST("request_personal_upgrade.php")
    Call<SimpleMessageResponse> requestPersonalUpgrade(@Body PersonalUpgradeRequest body);

    /**
     * The tag id goes in the query string as an int here. removeTag and refreshTagLocation instead
     * send it inside a TagIdBody.
     */
    @GET("get_tag_details.php")
    Call<TagDetailResponse> getTagDetails(@Query("tag_id") int tagId);

    @GET("admin_get_users.php")
    Call<AdminUsersResponse> getAdminUsers();

    @POST("admin_update_user.php")
    Call<SimpleMessageResponse> adminUpdateUser(@Body AdminUpdateUserBody body);

    /**
     * The body is a plain map, so any String keys compile. Each value must be an Integer, and a
     * map with the single entry "k" to 5 is serialized as one key-to-number pair.
     */
    @POST("admin_update_config.php")
    Call<SimpleResponse> adminUpdateConfig(@Body Map<String, Integer> body);

    @GET("admin_get_payments.php")
    Call<AdminPaymentsResponse> getAdminPayments();

    @POST("admin_respond_payment.php")
    Call<SimpleMessageResponse> adminRespondPayment(@Body AdminRespondPaymentBody body);

    /**
     * Returns SimpleResponse, while adminRespondPayment returns SimpleMessageResponse, so the two
     * admin replies are read differently.
     */
    @POST("admin_respond_company.php")
    Call<SimpleResponse> adminRespondCompany(@Body AdminRespondCompanyBody body);
}
