/*
 * Builds Retrofit from a base URL, the OkHttp client from createClient and a lenient Gson; each
 * provideRetrofit call makes a fresh Retrofit and client.
 */
package app.network

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.google.gson.GsonBuilder
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val baseUrl: String) {

    private var httpClient = GsonBuilder()
        .setLenient()
        .create()

    fun provideRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(createClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(httpClient))
            .baseUrl(baseUrl)
            .build()
    }

    fun createApi(): MedicationApi {
        return provideRetrofit().create(MedicationApi::class.java)
    }

}
