package app.network

import bh.h_2
import com.google.gson.GsonBuilder
import dh.k_2
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val baseUrl: String) {

    private var httpClient = GsonBuilder()
        .c()
        .create()

    fun provideRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(createClient())
            .addCallAdapterFactory(h_2.d())
            .addConverterFactory(k_2.f())
            .addConverterFactory(GsonConverterFactory.create(httpClient))
            .baseUrl(baseUrl)
            .build()
    }

    fun createApi(): Api {
        return provideRetrofit().create(Api::class.java)
    }

}
